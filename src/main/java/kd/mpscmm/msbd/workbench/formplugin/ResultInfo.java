/*
 * Immutable pair of a recognition step's output and its error message. Success is not stored as a
 * flag; it is only implied by an empty error message.
 */
package kd.mpscmm.msbd.workbench.formplugin;

/**
 * 单步识别（OCR或GPT）的结果：识别内容与错误信息，错误信息为空表示成功
 */
public class ResultInfo {

    private final String identifyResult;

    private final String errorMsg;

    public ResultInfo(String identifyResult, String errorMsg) {
        this.identifyResult = identifyResult;
        this.errorMsg = errorMsg;
    }

    public String getIdentifyResult() {
        return identifyResult;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
