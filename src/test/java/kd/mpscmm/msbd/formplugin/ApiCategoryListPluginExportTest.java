/*
 * Checks the exportpdf operation on the API config list. Selected configs are rendered to PDF, the
 * view receives download urls, and the bytes are read back from the temp file cache so pages and
 * text can be inspected. reset loads the push scene, whose config 800 the tests select, and adds
 * config 810 under category SCM. The tests also check that the working directory holds no more
 * _tmp files after an export than before, that several selections ask whether to merge, and that a
 * parameter caps how many configs may be exported.
 */
package kd.mpscmm.msbd.formplugin;

import static kd.mpscmm.msbd.ApiData.save;
import static kd.mpscmm.msbd.ApiFixture.pushScene;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxResult;
import standin.FormView;
import standin.Host;

/** J3 exporting API documents as PDF from the config list (iText writes the file). */
class ApiCategoryListPluginExportTest {

    @BeforeEach
    void reset() {
        Host.reset();
        pushScene(false, 100);
        save("msbd_apigroup", "{id:2,number:'SCM',name:'供应链',isleaf:true,status:'C'}");
        save("msbd_tree_apiproxycfg", "{id:810,number:'PUSH-2',name:'第二个配置',enable:'1',group:2}");
    }

    /** The bytes behind a url the view opened; the local temp file is gone by then. */
    private static byte[] downloaded(String url) throws Exception {
        // The url the view opened is the client context path followed by the cache key, so the
        // prefix is cut off before looking the file up in the temp file cache.
        String cacheUrl = url.substring(RequestContext.get().getClientFullContextPath().length());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(cacheUrl)) {
            // The buffer is sized by available() and the read count is asserted to match, so a
            // partial read fails the test instead of returning a shortened PDF.
            byte[] pdf = new byte[in.available()];
            assertEquals(pdf.length, in.read(pdf));
            return pdf;
        }
    }

    private static int tempFiles() {
        // Counts files ending in _tmp in the working directory; tests compare the count before and
        // after an export to show the export leaves no such file behind.
        return new File(".").listFiles((dir, name) -> name.endsWith("_tmp")).length;
    }

    @Test
    void oneSelectedConfigIsDownloadedAsItsOwnPdf() throws Exception {
        int tempFiles = tempFiles();
        FormView list = Host.openList("msbd_tree_apiproxycfg_list");
        list.selectListRows(800L);
        list.invokeOperation("exportpdf");
        assertEquals(1, list.getUrls().size());
        String url = list.getUrls().get(0);
        // A single selection is downloaded under the config's own name, here the name config 800
        // has in the push scene.
        assertTrue(url.contains("&name=源单下推目标单.pdf"), url);
        byte[] pdf = downloaded(url);
        // A PDF starts with the %PDF header; ISO-8859-1 maps each byte to exactly one char, so the
        // four bytes compare as text.
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
        assertEquals(1, new PdfReader(pdf).getNumberOfPages());
        assertEquals(tempFiles, tempFiles());
    }

    @Test
    void aPlainConfigWithoutDescriptionOrUndoIsExported() throws Exception {
        int tempFiles = tempFiles();
        // Config 820 has no description and no undo operation, only match, assign and save rows,
        // and it must still export without any tip.
        save("msbd_tree_apiproxycfg", "{id:820,number:'PLAIN-1',name:'普通配置',enable:'1',group:2,srcbill:'t003_srcbill',"
                + "targetbill:'t003_tarbill',matchentry:[{srcbillmatchfield:'billno',paramname:'billno'}],"
                + "assignentry:[{tarbillassignfield:'remark',tarparamname:'remark'}],operateentry:[{operation:'save'}]}");
        FormView list = Host.openList("msbd_tree_apiproxycfg_list");
        list.selectListRows(820L);
        list.invokeOperation("exportpdf");
        assertTrue(list.getTipNotifications().isEmpty(), list.getTipNotifications().toString());
        PdfReader pdf = new PdfReader(downloaded(list.getUrls().get(0)));
        assertTrue(new PdfTextExtractor(pdf).getTextFromPage(1).contains("PLAIN-1"));
        assertEquals(tempFiles, tempFiles());
    }

    @Test
    void severalConfigsAreMergedOnYesAndSeparateOnNo() throws Exception {
        FormView list = Host.openList("msbd_tree_apiproxycfg_list");
        list.selectListRows(800L, 810L);
        list.invokeOperation("exportpdf");
        assertEquals("是否合并导出勾选的API文档？", list.getConfirms().get(0).message);
        // Answering Yes merges both configs into one file of two pages, one page per config.
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, list.getUrls().size());
        assertEquals(2, new PdfReader(downloaded(list.getUrls().get(0))).getNumberOfPages());

        list.invokeOperation("exportpdf");
        list.answerConfirm(MessageBoxResult.No);
        // Answering No adds one url per config, so the count goes from 1 to 3, and the third url
        // is named after config 810.
        assertEquals(3, list.getUrls().size());
        assertTrue(list.getUrls().get(2).contains("&name=第二个配置.pdf"));
    }

    @Test
    void theExportCapComesFromTheParameter() {
        // Setting scmc_api_export_max to 1 makes two selected rows exceed the cap, so the
        // operation is cancelled with a tip and no url is opened.
        save("im_invdbparam", "{key:'scmc_api_export_max',value:'1'}");
        FormView list = Host.openList("msbd_tree_apiproxycfg_list");
        list.selectListRows(800L, 810L);
        list.invokeOperation("exportpdf");
        assertEquals("导出数量不能超过1条，请重新选择。", list.getTipNotifications().get(0));
        assertTrue(list.getOperations().get(0).cancelled);
        assertTrue(list.getUrls().isEmpty());
    }
}
