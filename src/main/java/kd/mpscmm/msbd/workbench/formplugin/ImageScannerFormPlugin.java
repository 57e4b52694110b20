/*
 * Turns uploaded images into recognition results after a successful confirm operation. Each
 * attachment's bytes are read from the temporary file cache, Base64-encoded behind a PNG data-URL
 * prefix and sent to an OCR service. The OCR text then goes to a prompt service whose reply must
 * parse as JSON. Service errors are gathered as messages rather than thrown, so one failing image
 * does not stop the others. Each image yields one IdentifyResultInfo holding its URL, OCR text,
 * prompt reply, error text and a success flag, and the list is returned to the parent view.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.workbench.pojo.IdentifyResultInfo;

public class ImageScannerFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ImageScannerFormPlugin.class);

    /**
     * Prepended to every encoded image in getImgBase64, whatever the uploaded file's real format.
     */
    public static final String BASE64PREFIX = "data:image/png;base64,";

    public static final String ID = "id";
    public static final String CONFIRM = "confirm";
    public static final String ATTACHMENTPANELAP = "attachmentpanelap";
    public static final String URL = "url";
    public static final String MPSCMM_MSBD_WORKBENCH = "mpscmm-msbd-workbench";
    /**
     * gpt提示词id
     */
    public static final long PROMPT_ID = 1924707637841124352L;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Recognition runs only after a successful confirm operation. Business exceptions pass
        // through unchanged so their own message reaches the user, while any other exception is
        // logged and wrapped in a generic business error carrying its message.
        try {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess()) {
                String operateKey = afterDoOperationEventArgs.getOperateKey();
                if (CONFIRM.equals(operateKey)) {
                    confirmIdentifyBills();
                }
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("出现未知异常，请与管理员联系，异常信息：{0}。",
                    "MpscmmCommonMsg_0", MPSCMM_MSBD_WORKBENCH, e.getMessage()));
        }
    }

    /**
     * 收货单据确认
     */
    private void confirmIdentifyBills() {
        // Must run before identifyImages, which divides by the attachment count and needs at least
        // one image.
        checkAttachment();
        List<IdentifyResultInfo> identifyResultInfos = identifyImages();
        getView().returnDataToParent(identifyResultInfos);
    }

    /**
     * 识别图片列表
     */
    private List<IdentifyResultInfo> identifyImages() {
        AttachmentPanel picturePanel = this.getControl(ATTACHMENTPANELAP);
        List<Map<String, Object>> attachmentDataList = picturePanel.getAttachmentData();
        List<IdentifyResultInfo> resultInfos = new ArrayList<>();
        int rate = 0;
        // Integer step per image, for example 3 images give 33, so the bar shows 0, 33 and 66,
        // then jumps to 100 once the loop ends.
        int upRate = 100 / attachmentDataList.size();
        try {
            for (int i = 0; i < attachmentDataList.size(); i++) {
                getView().showProgressLoading(new LocaleString(
                        ResManager.loadKDString("正在识别第{0}张图片。", "ImageScannerFormPlugin_12", MPSCMM_MSBD_WORKBENCH, i + 1)), rate);
                Map<String, Object> attachmentData = attachmentDataList.get(i);
                // Results are added in attachment order, so the returned list lines up with the
                // panel's images.
                resultInfos.add(identifyImage((String) attachmentData.get(URL)));
                rate += upRate;
            }
            getView().showProgressLoading(new LocaleString(
                    ResManager.loadKDString("识别完成。", "ImageScannerFormPlugin_15", MPSCMM_MSBD_WORKBENCH)), 100);
        } finally {
            // Hides the loading mask even when reading an image throws part way through the loop.
            getView().hideLoading();
        }
        return resultInfos;
    }

    /**
     * 识别单张图片
     */
    private IdentifyResultInfo identifyImage(String imageUrl) {
        // ocr识别
        ResultInfo originResult = getOcrResult(imageUrl);
        String ocrResult = originResult.getIdentifyResult();
        String errorMsg = originResult.getErrorMsg();
        // gpt自定义提示词识别
        String gptResult = null;
        // The prompt service is called only when OCR produced text without error; otherwise
        // gptResult stays null and the image is marked failed.
        if (StringUtils.isBlank(errorMsg) && StringUtils.isNotBlank(ocrResult)) {
            ResultInfo gptResultInfo = getGptResult(ocrResult);
            gptResult = gptResultInfo.getIdentifyResult();
            errorMsg = gptResultInfo.getErrorMsg();
        }
        // 识别结果是否成功
        if (StringUtils.isBlank(errorMsg) && StringUtils.isNotBlank(gptResult)) {
            // Success needs both an empty error and a non-blank reply, so a reply that parsed to
            // an empty array still fails, because getGptResult adds an error for it.
            return new IdentifyResultInfo(imageUrl, ocrResult, gptResult, errorMsg, true);
        }
        return new IdentifyResultInfo(imageUrl, ocrResult, gptResult, errorMsg, false);
    }

    private ResultInfo getGptResult(String ocrResult) {
        String gptResult = null;
        StringBuilder errorBuilder = new StringBuilder();
        // 调用gpt提示词服务
        Map<String, Object> result = invokeGptService(ocrResult);
        if (result != null && !result.isEmpty()) {
            // A missing status is treated as a failed call.
            boolean status = result.get("status") != null && (Boolean) result.get("status");
            if (!status) {
                // gpt服务调用失败
                errorBuilder.append(ResManager.loadKDString("调用GPT服务失败，错误信息：{0}", "ImageScannerFormPlugin_2", MPSCMM_MSBD_WORKBENCH,
                        result.get("errMsg")));
                return new ResultInfo(null, errorBuilder.toString());
            }
            // gpt提示词结果
            gptResult = (String) ((Map<?, ?>) result.get("data")).get("llmValue");
            // Strips Markdown code-fence markers so the reply can be parsed as plain JSON.
            gptResult = gptResult.replace("```json", "").replace("```", "");
        }
        // Also reached when the service returned null or an empty map, which is reported as empty
        // content.
        if (StringUtils.isBlank(gptResult)) {
            errorBuilder.append(ResManager.loadKDString("GPT返回内容为空，请检查GPT提示配置。", "ImageScannerFormPlugin_8", MPSCMM_MSBD_WORKBENCH));
            return new ResultInfo(gptResult, errorBuilder.toString());
        }
        // 校验gpt返回格式
        JSONArray jsonArray = new JSONArray();
        // The reply may be a JSON array or a single object. An object is wrapped into a
        // one-element array, and text that is neither is reported as malformed, with the raw reply
        // kept.
        try {
            jsonArray = JSON.parseArray(gptResult);
        } catch (Exception e) {
            try {
                JSONObject jsonObject = JSON.parseObject(gptResult);
                jsonArray.add(jsonObject);
            } catch (Exception ex) {
                logger.error("gpt返回json解析错误", ex);
                errorBuilder.append(ResManager.loadKDString("GPT返回信息有误，请检查图片内容和GPT提示配置。", "ImageScannerFormPlugin_9", MPSCMM_MSBD_WORKBENCH));
                return new ResultInfo(gptResult, errorBuilder.toString());
            }
        }

        // An empty array keeps the raw reply but adds an error, so identifyImage marks that image
        // as failed.
        if (jsonArray != null && jsonArray.isEmpty()) {
            errorBuilder.append(ResManager.loadKDString("GPT未识别到收货单信息，请检查图片内容是否为收货单。",
                    "ImageScannerFormPlugin_10", MPSCMM_MSBD_WORKBENCH));
        }
        return new ResultInfo(gptResult, errorBuilder.toString());
    }

    private Map<String, Object> invokeGptService(String ocrResult) {
        // No prompt variables are supplied; the OCR text goes in as the second argument next to
        // the prompt id.
        Map<String, String> varMap = new HashMap<>(0);
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai",
                "GaiPromptService", "syncCall",
                new Object[] { PROMPT_ID, ocrResult, varMap });
    }

    /**
     * 获取图片ocr识别结果
     */
    private ResultInfo getOcrResult(String imageUrl) {
        String imgBase64 = getImgBase64(imageUrl);
        // 调用ocr识别服务
        String result = invokeOcrService(imgBase64);
        String ocrResult = null;
        StringBuilder errorBuilder = new StringBuilder();
        // A blank service response yields neither text nor error, which identifyImage then records
        // as a failure with an empty message.
        if (StringUtils.isNotBlank(result)) {
            Map<String, Object> resultMap = JSON.parseObject(result, Map.class);
            // Any errorCode other than "0" is a failure. The reason is taken from the first
            // present field among message, description and error_desc, and is otherwise left
            // empty.
            if (resultMap.get("errorCode") != null && !"0".equals(resultMap.get("errorCode").toString())) {
                String errorInfo = "";
                if (resultMap.get("message") != null) {
                    errorInfo = resultMap.get("message").toString();
                } else if (resultMap.get("description") != null) {
                    errorInfo = resultMap.get("description").toString();
                } else if (resultMap.get("error_desc") != null) {
                    errorInfo = resultMap.get("error_desc").toString();
                }
                // 图片识别失败
                errorBuilder.append(ResManager.loadKDString("图片识别失败，失败信息：{0}", "ImageScannerFormPlugin_3", MPSCMM_MSBD_WORKBENCH, errorInfo));
            } else {
                ocrResult = (String) ((Map<?, ?>) resultMap.get("data")).get("combined_result");
                if (StringUtils.isBlank(ocrResult)) {
                    errorBuilder.append(ResManager.loadKDString("图片识别结果为空，请更换图片重试。", "ImageScannerFormPlugin_17", MPSCMM_MSBD_WORKBENCH));
                } else {
                    // Commas are removed from the recognized text before it is handed to the
                    // prompt service.
                    ocrResult = ocrResult.replace(",", "");
                }
            }
        }
        return new ResultInfo(ocrResult, errorBuilder.toString());
    }

    private String invokeOcrService(String imgBase64) {
        // Passes two fixed identifiers together with the data-URL string, and expects the response
        // back as a JSON string.
        return (String) DispatchServiceHelper.invokeBizService(
                "ai", "cvp", "OcrService", "distinguishOcrImage",
                new Object[] { "msbd_ocr_createbill", "OPM-GeneralSpotting", imgBase64 });
    }

    private String getImgBase64(String imageUrl) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Reads the whole file into memory in 1 KB chunks. Any failure here is logged and replaced
        // by a message asking for a fresh upload, which aborts the confirm.
        try (InputStream inputStream = tempFileCache.getInputStream(imageUrl);) {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, bytesRead);
                }
                byte[] imageBytes = bos.toByteArray();
                return BASE64PREFIX + Base64.getEncoder().encodeToString(imageBytes);
            }
        } catch (Exception e) {
            logger.error("获取图片失败", e);
            throw new KDBizException(ResManager.loadKDString("获取图片失败，请重新上传后重试。",
                    "ImageScannerFormPlugin_11", MPSCMM_MSBD_WORKBENCH));
        }
    }

    private void checkAttachment() {
        AttachmentPanel picturePanel = this.getControl(ATTACHMENTPANELAP);
        List<Map<String, Object>> attachmentData = picturePanel.getAttachmentData();
        // A null or empty attachment list stops the operation with a prompt to upload first.
        boolean pictureEmpty = attachmentData == null || attachmentData.isEmpty();
        if (pictureEmpty) {
            throw new KDBizException(ResManager.loadKDString("请先上传图片。", "ImageScannerFormPlugin_0", MPSCMM_MSBD_WORKBENCH));
        }
    }


}
