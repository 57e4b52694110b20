/*
 * Opens the receipt review form with IdentifyResultInfo lists under "identifyresult". The form
 * fills its entry grid by matching OCR text to base data and to the matches learned earlier in
 * msbd_ocr_resultmap, and it drives an image viewer that pages, zooms and rotates. The confirmgen
 * operation pushes purchase receipts from the matching purchase orders through a conversion rule
 * saved in botp_crlist, recalculates quantities and amounts, and saves the user's choices as new
 * learned matches. Each test resets the host and reloads the base data, because the assertions
 * rely on its record ids.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Image;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.workbench.WorkbenchData;
import kd.mpscmm.msbd.workbench.pojo.IdentifyResultInfo;
import standin.FormView;
import standin.Host;
import standin.Store;

class OcrCreateBillPluginTest {

    private static final String FORM = "msbd_ocr_createbill";

    @BeforeEach
    void reset() {
        Host.reset();
        WorkbenchData.baseData();
    }

    /** The review form opened with these recognition results, as the image scanner's parent hands them on. */
    private static FormView open(IdentifyResultInfo... results) {
        return Host.openForm(FORM, Collections.singletonMap("identifyresult", (Object) Arrays.asList(results)));
    }

    /**
     * A successful result with fixed OCR text and an empty error, so each caller varies only the
     * picture url and the rows JSON.
     */
    private static IdentifyResultInfo recognized(String url, String rowsJson) {
        return new IdentifyResultInfo(url, "text", rowsJson, "", true);
    }

    private static long pk(Object value) {
        // An unset reference field gives 0, so a missing match can be compared as a number.
        return value == null ? 0L : (Long) ((DynamicObject) value).getPkValue();
    }

    private static void learned(String entity, String text, long id) {
        // Saves a learned match: this OCR text in the given entity maps to the record with this
        // id, as if a user had chosen it before.
        WorkbenchData.save("msbd_ocr_resultmap", "{groupkey:'" + entity + "',ocrresult:'" + text + "',finalresult:"
                + id + "}");
    }

    private static long learnedId(String entity, String text) {
        // Reads back the id now stored for this text in that entity, for example after confirmgen
        // has updated the learned matches.
        return QueryServiceHelper.queryOne("msbd_ocr_resultmap", "finalresult",
                new QFilter("groupkey", "=", entity).and("ocrresult", "=", text).toArray()).getLong("finalresult");
    }

    @Test
    void recognitionResultsBecomeRowsMatchedToBaseDataWithTheFirstPictureShown() {
        // The learned match for WH1 is what gives the first row warehouse 52.
        learned("bd_warehouse", "WH1", 52L);
        String first = WorkbenchData.upload(WorkbenchData.picture("PO-1001 M-01 5 kg WH1", "PO-1001 Bolt x2"));
        String second = WorkbenchData.upload(WorkbenchData.picture("HELLO"));
        // The first result has two rows. The failed second result still gets a row, holding its
        // picture and error message, so the grid has three rows.
        FormView view = open(recognized(first, "[{ordernum:'PO-1001',material:'M-01',qty:'5',unit:'kg',"
                + "warehouse:'WH1',lotnumber:'L1'},{ordernum:'PO-1001',material:'Bolt',qty:'x2',unit:'Piece',"
                + "warehouse:'WH9'}]"),
            new IdentifyResultInfo(second, "HELLO", "[]", "GPT未识别到收货单信息，请检查图片内容是否为收货单。", false));

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(3, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(first, row.getString("picture"));
        assertEquals("PO-1001", row.getString("ordernum"));
        assertEquals(31L, pk(row.get("material")));
        assertEquals("M-01", row.getString("material_ocr"));
        assertEquals(11L, pk(row.get("unit")));
        assertEquals(52L, pk(row.get("warehouse")));
        assertEquals(0, new BigDecimal("5").compareTo(row.getBigDecimal("qty")));
        assertEquals("L1", row.getString("lotnumber"));
        row = rows.get(1);
        // Material text Bolt still resolves to 31, unit text Piece resolves to 12, and qty x2,
        // which is not a number, becomes zero.
        assertEquals(31L, pk(row.get("material")));
        assertEquals(12L, pk(row.get("unit")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("qty")));
        // WH9 matches nothing, so the reference stays empty and the OCR text is kept in
        // warehouse_ocr.
        assertNull(row.get("warehouse"));
        assertEquals("WH9", row.getString("warehouse_ocr"));
        row = rows.get(2);
        assertEquals(second, row.getString("picture"));
        assertEquals("GPT未识别到收货单信息，请检查图片内容是否为收货单。", row.getString("erromsg"));
        assertNull(row.get("material"));

        // The viewer opens on the first row's picture.
        assertTrue(view.isVisible("imageap"));
        assertEquals(first, ((Image) view.getControl("imageap")).getUrl());
        // Shown 900 wide, with the width bounded between 180 and 1800 and the heights in the
        // picture's proportion (160, 32 and 320).
        assertEquals(JSON.parseObject("{width:900,height:160,maxWidth:1800,maxHeight:320,minWidth:180,minHeight:32}"),
                JSON.parseObject(view.getPageCache().get("curimagesize")));
        assertEquals("900px", String.valueOf(lastStyle(view).get("w")));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastStyle(FormView view) {
        // Takes the most recent client call, checks that it updates imageap's metadata, and
        // returns the args map of its first argument, where the width w and the base64 cstyles are
        // read.
        Object[] call = view.getClientCalls().get(view.getClientCalls().size() - 1);
        assertEquals("imageap", call[0]);
        assertEquals("updateControlMetadata", call[1]);
        return (Map<String, Object>) ((Map<String, Object>) ((Object[]) call[2])[0]).get("args");
    }

    @Test
    void theViewerPagesZoomsWithinItsLimitsAndRotates() {
        String wide = WorkbenchData.upload(WorkbenchData.picture("PO-1001 M-01 5 kg WH1", "x"));
        String tall = WorkbenchData.upload(WorkbenchData.picture("a", "b", "c", "d", "e", "f"));
        FormView view = open(recognized(wide, "{ordernum:'PO-1001'}"), recognized(tall, "{ordernum:'PO-1002'}"));
        Image image = view.getControl("imageap");

        // Clicking row 1, the tall picture, switches the viewer to it.
        view.rowClick("entryentity", 1, false);
        assertEquals(tall, image.getUrl());
        // a tall picture is shown 300 high, the zoom limits stay those of its own size
        assertEquals(JSON.parseObject("{width:675,height:300,maxWidth:1800,maxHeight:800,minWidth:180,minHeight:80}"),
                JSON.parseObject(view.getPageCache().get("curimagesize")));
        view.selectRows("entryentity", 1);
        // With row 1 selected, next wraps round to the first picture and pre steps back to the
        // tall one. A second pre ends on the wide one, so with two pictures paging wraps both
        // ways.
        view.click("buttonnext");
        assertEquals(wide, image.getUrl());
        view.click("buttonpre");
        assertEquals(tall, image.getUrl());
        view.click("buttonpre");
        assertEquals(wide, image.getUrl());

        // Starting from 900, zoomout grows the width to 1350 and then to the 1800 ceiling. Zoomin
        // then halves it to 900, 450 and 225, and stops at the 180 floor where half would be
        // 112.5.
        String[] expected = {"1350px", "1800px", "900px", "450px", "225px", "180px"};
        String[] clicks = {"zoomout", "zoomout", "zoomin", "zoomin", "zoomin", "zoomin"};
        for (int i = 0; i < clicks.length; i++) {
            view.click(clicks[i]);
            assertEquals(expected[i], String.valueOf(lastStyle(view).get("w")), clicks[i] + " " + i);
        }

        // Each right turn adds 90 degrees: three give 270, a fourth gives 0 rather than 360, and a
        // left turn from 0 writes rotate(-90deg) into the base64 cstyles.
        for (int i = 0; i < 3; i++) {
            view.click("rotateright");
        }
        assertEquals("270", view.getPageCache().get("imagedirction"));
        view.click("rotateright");
        assertEquals("0", view.getPageCache().get("imagedirction"));
        view.click("rotateleft");
        String css = new String(Base64.getDecoder().decode((String) lastStyle(view).get("cstyles")),
                StandardCharsets.UTF_8);
        assertTrue(css.contains("transform: rotate(-90deg)"), css);
    }

    @Test
    void theUnitListOffersTheBaseUnitAndUnitsConvertibleWithIt() {
        FormView view = open(recognized(WorkbenchData.upload(WorkbenchData.picture("x")),
                "{ordernum:'PO-1001',material:'M-01'}"));
        // Applies the unit field's F7 list filter to the unit table to see which units it lets
        // through; for M-01 these are units 11 and 13.
        ListShowParameter list = (ListShowParameter) view.f7("unit", 0).getFormShowParameter();
        List<Object> offered = new ArrayList<>();
        for (DynamicObject unit : Store.load("bd_measureunits",
                new QFilter[] {list.getListFilterParameter().getFilter()}, "id")) {
            offered.add(unit.getPkValue());
        }
        assertEquals(Arrays.asList(11L, 13L), offered);
    }

    // ---- confirmgen: purchase receipts from the matching purchase orders ----

    private static void ordersAndRules() {
        // Order PO-1001 has entries for material 41 (unit 11, price 8) and material 42 (unit 12,
        // price 2.5), both at tax rate 13.
        WorkbenchData.save("pm_purorderbill", "{id:2001,billno:'PO-1001',org:1,currency:21,billentry:["
                + "{id:2101,material:41,unit:11,baseunit:11,qty:10,price:8,taxrate:13},"
                + "{id:2102,material:42,unit:12,baseunit:12,qty:4,price:2.5,taxrate:13}]}");
        // The rule from purchase order to purchase receipt maps each listed field one to one
        // between the billentry entries, and billno goes into srcbillnumber.
        StringBuilder rule = new StringBuilder("{id:901,sourceentitynumber:'pm_purorderbill',"
                + "targetentitynumber:'im_purreceivebill',sourceentrykey:'billentry',targetentrykey:'billentry',"
                + "fieldmap:[");
        for (String map : new String[] {"org:org", "currency:currency", "billno:srcbillnumber", "material:material",
            "unit:unit", "baseunit:baseunit", "qty:qty", "price:price", "taxrate:taxrate"}) {
            // Each pair is split on the colon into a source field and a target field.
            rule.append("{sourcefield:'").append(map.split(":")[0]).append("',targetfield:'")
                    .append(map.split(":")[1]).append("'},");
        }
        WorkbenchData.save("botp_crlist", rule.append("]}").toString());
    }

    private static FormView review(String rowsJson) {
        return open(recognized(WorkbenchData.upload(WorkbenchData.picture("receipt")), rowsJson));
    }

    private static void assertDecimal(String expected, Object actual) {
        // Compares with compareTo so that scale does not matter; for example, 0.5 equals 0.50.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    @SuppressWarnings("unchecked")
    void confirmGenPushesReceiptsFromTheOrdersAndRecalculatesThem() {
        ordersAndRules();
        learned("bd_warehouse", "WH1", 53L);
        // Three rows of one order: 500 g and 3 kg of M-01, and 2 pcs of M-02.
        FormView view = review("[{ordernum:'PO-1001',material:'M-01',qty:'500',unit:'g',warehouse:'WH1',lotnumber:'L1'},"
                + "{ordernum:'PO-1001',material:'M-01',qty:'3',unit:'kg',warehouse:'WH2'},"
                + "{ordernum:'PO-1001',material:'M-02',qty:'2',unit:'pcs',warehouse:'WH1',lotnumber:'L2'}]");
        // the user corrects the warehouse learned for WH1
        view.getModel().setValue("warehouse", 51L, 0);
        // Row 1 keeps WH2, which resolves to 52, so it is the only entry not set to 51.
        view.getModel().setValue("warehouse", 51L, 2);
        view.invokeOperation("confirmgen");

        assertTrue(view.isClosed());
        List<DynamicObject> receipts = (List<DynamicObject>) view.getReturnData();
        // All rows name PO-1001, so together they give one receipt.
        assertEquals(1, receipts.size());
        DynamicObjectCollection entries = receipts.get(0).getDynamicObjectCollection("billentry");
        // The entries come as grams, nuts, kilos, not in review order, and the 3 kg row gets its
        // own entry apart from the 500 g one.
        assertEquals(3, entries.size());
        DynamicObject grams = entries.get(0);
        assertEquals("PO-1001", grams.getString("srcbillnumber"));
        assertEquals(13L, pk(grams.get("unit")));
        assertDecimal("500", grams.get("qty"));
        // 500 g is 0.5 in base unit 11. The amount is 500 × 8 = 4000, so the price applies per
        // entered quantity; the tax is 13% of 4000 = 520, and the total is 4520.
        assertDecimal("0.5", grams.get("baseqty"));
        assertDecimal("4000", grams.get("amount"));
        assertDecimal("520", grams.get("tax"));
        assertDecimal("4520", grams.get("amountandtax"));
        assertNull(grams.get("lotnumber"));
        assertEquals(51L, pk(grams.get("warehouse")));
        DynamicObject nuts = entries.get(1);
        assertEquals(42L, pk(nuts.get("material")));
        assertDecimal("2", nuts.get("baseqty"));
        // 2 × 2.5 = 5 for the nuts, and 3 × 8 = 24 for the kilos below.
        assertDecimal("5", nuts.get("amount"));
        assertEquals("L2", nuts.getString("lotnumber"));
        DynamicObject kilos = entries.get(2);
        assertNotEquals(grams.getPkValue(), kilos.getPkValue());
        assertEquals(41L, pk(kilos.get("material")));
        assertDecimal("3", kilos.get("baseqty"));
        assertDecimal("24", kilos.get("amount"));
        assertEquals(52L, pk(kilos.get("warehouse")));

        // what the user chose is learned for the next recognition
        assertEquals(51L, learnedId("bd_warehouse", "WH1"));
        // Choices are saved per entity and OCR text: g becomes unit 13 and M-02 becomes material
        // 32, and WH1 now maps to 51 instead of 53.
        assertEquals(13L, learnedId("bd_measureunits", "g"));
        assertEquals(32L, learnedId("bd_material", "M-02"));
    }

    @Test
    void rowsThatCannotBecomeAValidReceiptAreListed() {
        ordersAndRules();
        // PO-9 has no order, so row 2 is reported by row number, order number and material name,
        // and the form stays open.
        FormView view = review("[{ordernum:'PO-1001',material:'M-01',qty:'1',unit:'kg'},"
                + "{ordernum:'PO-9',material:'M-02',qty:'1',unit:'pcs'}]");
        view.invokeOperation("confirmgen");
        assertEquals(Collections.singletonList("第2行分录，根据采购订单号：PO-9，物料：M-02（Nut），无法获取到采购订单信息，请检查。"),
                view.getMessages());
        assertFalse(view.isClosed());

        // WH3 fails the receipt's validation. A summary message is given, and the row's detail is
        // kept apart in the message details.
        view = review("[{ordernum:'PO-1001',material:'M-02',qty:'1',unit:'pcs',warehouse:'WH3'}]");
        view.invokeOperation("confirmgen");
        assertEquals(Collections.singletonList("数据校验不通过。"), view.getMessages());
        assertEquals(Collections.singletonList("第1行分录，仓库在当前库存组织下不可用，请检查。"), view.getMessageDetails());
        assertNull(view.getReturnData());

        // Unit t has no conversion to unit 12 for material 32, which surfaces as an exception
        // rather than a listed message.
        FormView noConversion = review("[{ordernum:'PO-1001',material:'M-02',qty:'1',unit:'t'}]");
        KDBizException e = assertThrows(KDBizException.class, () -> noConversion.invokeOperation("confirmgen"));
        assertTrue(e.getMessage().startsWith("No conversion from unit 14 to unit 12 for material 32."), e.getMessage());

        // Opened without recognition results, the grid is empty and confirmgen refuses at once.
        FormView empty = Host.openForm(FORM);
        e = assertThrows(KDBizException.class, () -> empty.invokeOperation("confirmgen"));
        assertEquals("分录数据为空，请上传图片并点击智能识别后再试。", e.getMessage());
    }
}
