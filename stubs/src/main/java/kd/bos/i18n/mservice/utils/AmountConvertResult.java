// Stand-in for the host platform: the result of an amount-in-words conversion.
package kd.bos.i18n.mservice.utils;

public class AmountConvertResult {
    private final boolean success;
    private final String result;
    private final String errorMsg;

    public AmountConvertResult(boolean success, String result, String errorMsg) {
        this.success = success;
        this.result = result;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
