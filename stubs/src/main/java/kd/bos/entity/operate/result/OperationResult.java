// Stand-in for the host platform: what an operation did: success, the pks it went through for, and every
// validation or error message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private final List<IOperateInfo> validateInfos = new ArrayList<>();
    private int billCount;

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<Object> getSuccessPkIds() { return successPkIds; }

    public void setSuccessPkIds(List<Object> pks) {
        successPkIds.clear();
        successPkIds.addAll(pks);
    }

    public void setBillCount(int billCount) { this.billCount = billCount; }

    public void addErrorInfo(OperateErrorInfo info) {
        errorInfos.add(info);
        if (info.getLevel() != ErrorLevel.Warning) {
            success = false;
        }
    }

    /** Stand-in: a validator's message. */
    public void addValidateInfo(IOperateInfo info) {
        validateInfos.add(info);
        if (info.getLevel() != ErrorLevel.Warning) {
            success = false;
        }
    }

    public List<OperateErrorInfo> getAllErrorInfo() { return errorInfos; }

    /** The validators' messages, then the errors. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(validateInfos);
        all.addAll(errorInfos);
        return all;
    }

    @Override
    public String toString() {
        return "OperationResult[success=" + success + ", pks=" + successPkIds + ", message=" + message
                + ", infos=" + getAllErrorOrValidateInfo() + "]";
    }
}
