/*
 * Mutable bean for one image's recognition outcome. It has a no-argument constructor and setters
 * so a JSON library can rebuild it from text.
 */
package kd.mpscmm.msbd.workbench.pojo;

/**
 * 单张图片的识别结果：图片地址、OCR文本、GPT结构化结果（JSON）、错误信息、是否成功。
 * 以JSON在识别界面和OCR分录编辑界面之间传递，所以保留无参构造和setter。
 */
public class IdentifyResultInfo {

    private String imgUrl;

    private String ocrResult;

    /**
     * The structured result is kept as a raw JSON string and is not parsed here.
     */
    private String gptResult;

    private String errMsg;

    /**
     * Stored separately from errMsg. Nothing here keeps the flag and the message consistent, so
     * whoever builds the result sets both.
     */
    private boolean success;

    /**
     * Needed for JSON deserialization, which creates the object empty and fills it through the
     * setters.
     */
    public IdentifyResultInfo() {
    }

    public IdentifyResultInfo(String imgUrl, String ocrResult, String gptResult, String errMsg, boolean success) {
        this.imgUrl = imgUrl;
        this.ocrResult = ocrResult;
        this.gptResult = gptResult;
        this.errMsg = errMsg;
        this.success = success;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getOcrResult() {
        return ocrResult;
    }

    public void setOcrResult(String ocrResult) {
        this.ocrResult = ocrResult;
    }

    public String getGptResult() {
        return gptResult;
    }

    public void setGptResult(String gptResult) {
        this.gptResult = gptResult;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
