/*
 * Uploads pictures into the image scanner's attachment panel, runs its confirm operation, and
 * checks the list of IdentifyResultInfo the form returns, one per picture. Confirm runs OCR on
 * each picture and then the structuring service on its text. One test feeds the returned list into
 * the receipt review form to check that both forms use the same row format. The others check how a
 * failure at each step is reported. Each test starts from Host.reset, so uploads, prompts and base
 * data do not carry over.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.workbench.WorkbenchData;
import kd.mpscmm.msbd.workbench.pojo.IdentifyResultInfo;
import standin.FormView;
import standin.Host;

class ImageScannerFormPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Opens the scanner and uploads each picture in order, passing the stored file's url under the
     * key "url"; called with no argument, it leaves the panel empty.
     */
    private static FormView scanner(byte[]... pictures) {
        FormView view = Host.openForm("msbd_imagescanner");
        AttachmentPanel panel = view.getControl("attachmentpanelap");
        for (byte[] picture : pictures) {
            panel.upload(Collections.singletonMap("url", WorkbenchData.upload(picture)));
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    private static List<IdentifyResultInfo> confirm(FormView view) {
        view.invokeOperation("confirm");
        // The loading text must be cleared once confirm finishes, including when a picture fails.
        assertNull(view.getLoadingText());
        return (List<IdentifyResultInfo>) view.getReturnData();
    }

    @Test
    void eachPictureIsReadByOcrAndStructuredIntoRowsTheReviewFormTakes() {
        FormView view = scanner(WorkbenchData.picture("RECEIPT", "PO-1001 M-01 5 kg WH1", "PO-1001 M-02 2 pcs WH1 L7"));
        List<IdentifyResultInfo> results = confirm(view);

        assertEquals(1, results.size());
        IdentifyResultInfo result = results.get(0);
        assertTrue(result.isSuccess(), result.getErrMsg());
        assertEquals("RECEIPT\nPO-1001 M-01 5 kg WH1\nPO-1001 M-02 2 pcs WH1 L7", result.getOcrResult());
        // Compared as parsed arrays so that key order and quoting do not matter; only the second
        // row carries lotnumber, because its line has a sixth token, L7.
        assertEquals(JSON.parseArray("[{ordernum:'PO-1001',material:'M-01',qty:'5',unit:'kg',warehouse:'WH1'},"
                + "{ordernum:'PO-1001',material:'M-02',qty:'2',unit:'pcs',warehouse:'WH1',lotnumber:'L7'}]"),
                JSON.parseArray(result.getGptResult()));
        assertTrue(result.getImgUrl().startsWith("tempfile/"));

        // the parent hands the returned data on to the review form as it comes
        WorkbenchData.baseData();
        // The review form needs base data to match the material codes; here M-01 resolves to the
        // record with id 31.
        DynamicObjectCollection rows = Host.openForm("msbd_ocr_createbill",
                Collections.singletonMap("identifyresult", view.getReturnData())).getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(31L, rows.get(0).getDynamicObject("material").getPkValue());
        assertEquals("L7", rows.get(1).getString("lotnumber"));
    }

    @Test
    void aFailedStepGivesAFailedResultWithItsMessage() {
        // text without any receipt line gives an empty array; what is no picture fails in OCR
        List<IdentifyResultInfo> results = confirm(scanner(WorkbenchData.picture("HELLO"), "not a picture".getBytes()));
        // Results keep the upload order: index 0 is the text picture, index 1 the bytes that are
        // no picture.
        assertFalse(results.get(0).isSuccess());
        assertEquals("[]", results.get(0).getGptResult());
        assertEquals("GPT未识别到收货单信息，请检查图片内容是否为收货单。", results.get(0).getErrMsg());
        assertFalse(results.get(1).isSuccess());
        assertTrue(results.get(1).getErrMsg().startsWith("图片识别失败，失败信息：tesseract failed"),
                results.get(1).getErrMsg());
        // The OCR failure stops before structuring, so no GPT result is set, unlike the empty
        // array of the first picture.
        assertNull(results.get(1).getGptResult());

        // no prompt kept: the structuring service refuses
        DeleteServiceHelper.delete("gai_prompt", null);
        // With the prompts deleted, OCR still succeeds and its text stays in the failed result.
        IdentifyResultInfo refused = confirm(scanner(WorkbenchData.picture("PO-1001 M-01 5 kg WH1"))).get(0);
        assertFalse(refused.isSuccess());
        assertEquals("PO-1001 M-01 5 kg WH1", refused.getOcrResult());
        assertEquals("调用GPT服务失败，错误信息：Prompt " + ImageScannerFormPlugin.PROMPT_ID + " does not exist.",
                refused.getErrMsg());
    }

    @Test
    void noPictureIsRefused() {
        // Confirm with nothing uploaded throws instead of returning an empty list.
        KDBizException e = assertThrows(KDBizException.class, () -> scanner().invokeOperation("confirm"));
        assertEquals("请先上传图片。", e.getMessage());
    }
}
