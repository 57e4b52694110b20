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

import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.mpscmm.msbd.workbench.WorkbenchData;
import kd.mpscmm.msbd.workbench.pojo.IdentifyResultInfo;
import standin.FormView;
import standin.Host;

class ImageScannerFormPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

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
        assertNull(view.getLoadingText());
        return (List<IdentifyResultInfo>) view.getReturnData();
    }

    @Test
    void eachPictureIsReadByOcrAndStructuredIntoRows() {
        WorkbenchData.prompt();
        FormView view = scanner(WorkbenchData.picture("RECEIPT", "PO-1001 M-01 5 kg WH1", "PO-1001 M-02 2 pcs WH1"));
        List<IdentifyResultInfo> results = confirm(view);

        assertEquals(1, results.size());
        IdentifyResultInfo result = results.get(0);
        assertTrue(result.isSuccess(), result.getErrMsg());
        assertEquals("RECEIPT\nPO-1001 M-01 5 kg WH1\nPO-1001 M-02 2 pcs WH1", result.getOcrResult());
        assertEquals(JSON.parseArray("[{ordernum:'PO-1001',material:'M-01',qty:'5',unit:'kg',warehouse:'WH1'},"
                + "{ordernum:'PO-1001',material:'M-02',qty:'2',unit:'pcs',warehouse:'WH1'}]"),
                JSON.parseArray(result.getGptResult()));
        assertTrue(result.getImgUrl().startsWith("tempfile/"));
    }

    @Test
    void aFailedStepGivesAFailedResultWithItsMessage() {
        // no prompt kept: the structuring service refuses
        List<IdentifyResultInfo> results = confirm(scanner(WorkbenchData.picture("PO-1001 M-01 5 kg WH1"),
                "not a picture".getBytes(), WorkbenchData.picture("HELLO")));
        assertFalse(results.get(0).isSuccess());
        assertEquals("PO-1001 M-01 5 kg WH1", results.get(0).getOcrResult());
        assertEquals("调用GPT服务失败，错误信息：Prompt " + WorkbenchData.PROMPT_ID + " does not exist.",
                results.get(0).getErrMsg());
        assertFalse(results.get(1).isSuccess());
        assertTrue(results.get(1).getErrMsg().startsWith("图片识别失败，失败信息：tesseract failed"),
                results.get(1).getErrMsg());
        assertNull(results.get(1).getGptResult());

        // with the prompt: text without any receipt line gives an empty array
        WorkbenchData.prompt();
        IdentifyResultInfo empty = confirm(scanner(WorkbenchData.picture("HELLO"))).get(0);
        assertFalse(empty.isSuccess());
        assertEquals("[]", empty.getGptResult());
        assertEquals("GPT未识别到收货单信息，请检查图片内容是否为收货单。", empty.getErrMsg());
    }

    @Test
    void noPictureIsRefused() {
        KDBizException e = assertThrows(KDBizException.class, () -> scanner().invokeOperation("confirm"));
        assertEquals("请先上传图片。", e.getMessage());
    }
}
