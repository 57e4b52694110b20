// Stand-in for the host platform: one message of an operation (validation or error), for one bill.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    String getErrorCode();

    ErrorLevel getLevel();

    String getTitle();

    String getMessage();

    Object getPkValue();

    String getEntityKey();
}
