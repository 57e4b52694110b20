// Stand-in for the host platform: an error of an operation (from a validator or a plug-in).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo {
    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        super(errorCode, level, pkValue);
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue, Object entryPkValue) {
        super(errorCode, level, pkValue);
        setEntryPkValue(entryPkValue);
    }
}
