/*
 * Tests the X-bill lifecycle of a purchase order. bizchange creates the X-bill, and save, submit,
 * audit, bizvalid and delete then drive change logs, change resumes and the write-back into the
 * order. changedXBill saves a change model with the given update type and valid operation types,
 * creates the order, runs bizchange and edits the X-bill in memory. Each test then runs operations
 * through Host and inspects plat_xbilllog, msbd_changeresume and the reloaded order. The po field
 * is set only inside changedXBill, so each test calls it first.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

class XBillTest {
    private DynamicObject po;

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** The X-bill bizchange made for the order, with row 1's qty changed to 12. */
    private DynamicObject changedXBill(String updateType, String validOpType) {
        // Saves the change model first, so that bizchange on the order finds it.
        ChangeFixture.changeModel(updateType, validOpType);
        po = ChangeFixture.purchaseOrder();
        assertTrue(Host.runOperation(ChangeFixture.SRC, "bizchange", po).isSuccess());
        // Takes the first X-bill whose changestatus is not D. Row 0's qty goes from the order's 10
        // to 12; the edits stay in memory until a test saves.
        DynamicObject x = BusinessDataServiceHelper.load(ChangeFixture.XBILL, "",
                new QFilter("changestatus", "!=", "D").toArray())[0];
        x.getDynamicObjectCollection("billentry").get(0).set("qty", new BigDecimal("12"));
        x.set("changereason", "more");
        return x;
    }

    /**
     * All logs sorted by id, so the save log comes before the later bizvalid log, as logs()[1]
     * relies on.
     */
    private static DynamicObject[] logs() {
        return BusinessDataServiceHelper.load("plat_xbilllog", "", null, "id");
    }

    /** J10: saving the X-bill writes a change log (qty 10 → 12) and a change resume row numbered 1. */
    @Test
    void saveWritesChangeLogAndResume() {
        DynamicObject x = changedXBill("manual", "bizvalid");

        OperationResult r = Host.runOperation(ChangeFixture.XBILL, "save", x);

        assertTrue(r.isSuccess(), r.getMessage());
        DynamicObject[] logs = logs();
        assertEquals(1, logs.length);
        // The log written by save has status B; bizvalid later adds a second log with status C.
        assertEquals("B", logs[0].getString("changestatus"));
        // Only row 0's qty changed, so the first line is qty 10 to 12. The markdown shows it as
        // the old value, " >> " and the bolded new value in the row labelled 数量.
        DynamicObject line = logs[0].getDynamicObjectCollection("entryentity").get(0);
        assertEquals("qty", line.getString("fieldkey"));
        assertEquals("10", line.getString("beforevalue"));
        assertEquals("12", line.getString("aftervalue"));
        assertTrue(logs[0].getString("xmdjson_tag").contains("10 >> **12**") && logs[0].getString("xmdjson_tag").contains("|数量|"), logs[0].getString("xmdjson_tag"));
        // The first change of the order gets change number 1 and one detail row.
        DynamicObject[] resumes = BusinessDataServiceHelper.load("msbd_changeresume", "",
                new QFilter("currentchangenumber", "=", 1).toArray());
        assertEquals(1, resumes.length);
        assertEquals(1, BusinessDataServiceHelper.load("msbd_changeresumedetail", "", null).length);
    }

    /** J11: submit checks the model's rules for "submit" (here: every row's qty at most 100) and logs like save. */
    @Test
    void submitChecksRulesOfTheModel() {
        DynamicObject x = changedXBill("manual", "submit,bizvalid");
        DynamicObject model = BusinessDataServiceHelper.load("plat_changemodel", "", null)[0];
        // With TrueThrow, any billentry row where qty > 100 holds fails submit with the rule's
        // message. Row 1 set to 500 triggers it.
        DynamicObject rule = model.getDynamicObjectCollection("validentity").addNew();
        rule.set("isenable", true);
        rule.set("validconditionjson_tag", "{\"Expression\":\"qty > 100\",\"EntityKey\":\"billentry\","
                + "\"TrueThrow\":true,\"Enabled\":true,\"Message\":\"数量不能超过100\"}");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {model});
        x.getDynamicObjectCollection("billentry").get(1).set("qty", new BigDecimal("500"));

        OperationResult refused = Host.runOperation(ChangeFixture.XBILL, "submit", x);

        assertFalse(refused.isSuccess());
        assertEquals("数量不能超过100", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        // A refused submit writes no log.
        assertEquals(0, logs().length);

        // At qty 3 every row passes; submit then logs once and leaves billstatus B.
        x.getDynamicObjectCollection("billentry").get(1).set("qty", new BigDecimal("3"));
        assertTrue(Host.runOperation(ChangeFixture.XBILL, "submit", x).isSuccess());
        assertEquals(1, logs().length);
        assertEquals("B", BusinessDataServiceHelper.loadSingle(x.getPkValue(), ChangeFixture.XBILL).getString("billstatus"));
    }

    /** J13: bizvalid writes the changed rows back into the order, raises its version, marks it changed, logs C. */
    @Test
    void bizValidWritesBackToSourceBill() {
        DynamicObject x = changedXBill("manual", "bizvalid");
        // A header change saved before bizvalid, so the write-back covers header fields as well as
        // rows.
        x.set("remark", "second");
        assertTrue(Host.runOperation(ChangeFixture.XBILL, "save", x).isSuccess());

        // Runs by primary key, so bizvalid works on the saved X-bill, not on the object in memory.
        OperationResult r = Host.runOperationOnPks(ChangeFixture.XBILL, "bizvalid", x.getPkValue());

        assertTrue(r.isSuccess(), r.getMessage());
        DynamicObject src = BusinessDataServiceHelper.loadSingle(po.getPkValue(), ChangeFixture.SRC);
        // compareTo is used because BigDecimal.equals also compares scale, so 12 and 12.00 would
        // differ under equals.
        assertEquals(0, new BigDecimal("12").compareTo(src.getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("3").compareTo(src.getDynamicObjectCollection("billentry").get(1).getBigDecimal("qty")));
        assertEquals("second", src.getString("remark"));
        // After one write-back, version reads 2 and subversion 1.
        assertEquals("2", src.getString("version"));
        assertEquals("1", src.getString("subversion"));
        assertEquals("C", src.getString("changestatus"));
        assertEquals(100001L, src.getDynamicObject("changer").getPkValue());
        // Index 1 is the newer log, the one bizvalid wrote after save's.
        assertEquals("C", logs()[1].getString("changestatus"));
        assertEquals("B", BusinessDataServiceHelper.load("msbd_changeresume", "",
                new QFilter("currentchangenumber", "=", 1).toArray())[0].getString("xvalidstatus"));
    }

    /** J12: with update type "auto", audit runs bizvalid in the same transaction. */
    @Test
    void auditOfAutoModelRunsBizValid() {
        DynamicObject x = changedXBill("auto", "audit,bizvalid");
        assertTrue(Host.runOperation(ChangeFixture.XBILL, "save", x).isSuccess());

        // Only audit runs here; the order showing qty 12 and status C proves that bizvalid ran
        // inside it.
        OperationResult r = Host.runOperationOnPks(ChangeFixture.XBILL, "audit", x.getPkValue());

        assertTrue(r.isSuccess(), r.getMessage());
        DynamicObject src = BusinessDataServiceHelper.loadSingle(po.getPkValue(), ChangeFixture.SRC);
        assertEquals(0, new BigDecimal("12").compareTo(src.getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty")));
        assertEquals("C", src.getString("changestatus"));
    }

    /** J14: deleting the X-bill unlocks the order and removes its snapshot, logs and resume rows. */
    @Test
    void deleteUnlocksSourceAndRemovesTraces() {
        DynamicObject x = changedXBill("manual", "bizvalid");
        assertTrue(Host.runOperation(ChangeFixture.XBILL, "save", x).isSuccess());

        OperationResult r = Host.runOperationOnPks(ChangeFixture.XBILL, "delete", x.getPkValue());

        assertTrue(r.isSuccess(), r.getMessage());
        // Status A is what the order holds once the lock that bizchange set is released.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(po.getPkValue(), ChangeFixture.SRC).getString("changestatus"));
        assertEquals(0, BusinessDataServiceHelper.load(ChangeFixture.XBILL, "", null).length);
        assertEquals(0, logs().length);
        assertEquals(0, BusinessDataServiceHelper.load("msbd_changeresume", "", null).length);
        assertEquals(0, BusinessDataServiceHelper.load("msbd_changeresumedetail", "", null).length);
    }

    /** J13 rows: a cancelled row leaves the order, a new row is appended to it. */
    @Test
    void bizValidRemovesCancelledAndAppendsNewRows() {
        DynamicObject x = changedXBill("manual", "bizvalid");
        // Row 0 is cancelled with type C, and a new row with material M3 and qty 1 is added with
        // type A.
        x.getDynamicObjectCollection("billentry").get(0).set("entrychangetype", "C");
        DynamicObject added = x.getDynamicObjectCollection("billentry").addNew();
        added.set("material", "M3");
        added.set("qty", new BigDecimal("1"));
        added.set("entrychangetype", "A");
        assertTrue(Host.runOperation(ChangeFixture.XBILL, "save", x).isSuccess());

        assertTrue(Host.runOperationOnPks(ChangeFixture.XBILL, "bizvalid", x.getPkValue()).isSuccess());

        StringBuilder rows = new StringBuilder();
        for (DynamicObject r : BusinessDataServiceHelper.loadSingle(po.getPkValue(), ChangeFixture.SRC)
                .getDynamicObjectCollection("billentry")) {
            // stripTrailingZeros and toPlainString print 3.00 as 3, so the string does not depend
            // on scale.
            rows.append(r.getString("material")).append('=').append(r.getBigDecimal("qty").stripTrailingZeros().toPlainString()).append(' ');
        }
        // The cancelled first row is gone, the untouched M2 row keeps 3, and M3 is appended last.
        assertEquals("M2=3 M3=1 ", rows.toString());
    }

    /** J13 attachments: the model's custom parameter pairs the X-bill's panel with the order's; bizvalid copies. */
    @Test
    void bizValidCopiesAttachments() {
        DynamicObject x = changedXBill("manual", "bizvalid");
        assertTrue(Host.runOperation(ChangeFixture.XBILL, "save", x).isSuccess());
        DynamicObject model = BusinessDataServiceHelper.load("plat_changemodel", "", null)[0];
        // srcattachkey1 and changeattachkey1 both name attachmentpanel, which pairs the order's
        // panel with the X-bill's panel of the same key.
        model.set("customparameter_tag", "[{\"name\":\"srcattachkey1\",\"type\":\"string\",\"val\":\"attachmentpanel\"},"
                + "{\"name\":\"changeattachkey1\",\"type\":\"string\",\"val\":\"attachmentpanel\"}]");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {model});
        // The returned path becomes the url of the attachment placed on the X-bill's panel.
        String path = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload("/x/contract.pdf",
                new java.io.ByteArrayInputStream("signed".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        java.util.Map<String, Object> att = new java.util.HashMap<>();
        att.put("uid", "rc-upload-1");
        att.put("name", "contract.pdf");
        att.put("url", path);
        kd.bos.servicehelper.AttachmentServiceHelper.upload(ChangeFixture.XBILL, x.getPkValue(), "attachmentpanel",
                java.util.Collections.singletonList(att));

        assertTrue(Host.runOperationOnPks(ChangeFixture.XBILL, "bizvalid", x.getPkValue()).isSuccess());

        java.util.List<java.util.Map<String, Object>> copied = kd.bos.servicehelper.AttachmentServiceHelper
                .getAttachments(ChangeFixture.SRC, po.getPkValue(), "attachmentpanel");
        assertEquals(1, copied.size());
        // The copied attachment's description names the change bill number PO-001_1. Reading
        // "signed" back through its url shows the file content is reachable from the order.
        assertEquals("由变更单PO-001_1反写生成。", copied.get(0).get("description"));
        assertEquals("signed", new java.util.Scanner(kd.bos.fileservice.FileServiceFactory.getAttachmentFileService()
                .getInputStream((String) copied.get(0).get("url"))).nextLine());
    }

    /** J13 save path: an order converted from an enabled upstream bill is written back through its change4wb op. */
    @Test
    void bizValidSavesUpstreamConvertedOrderThroughChange4wb() {
        // SAVED is static, so it is cleared before this test's write-back is recorded.
        Change4wbRecorder.SAVED.clear();
        DynamicObject x = changedXBill("manual", "bizvalid");
        assertTrue(Host.runOperation(ChangeFixture.XBILL, "save", x).isSuccess());
        DynamicObject model = BusinessDataServiceHelper.load("plat_changemodel", "", null)[0];
        ChangeFixture.entities("pm_purapplybill");
        // The apply bill becomes an enabled upstream bill of the model.
        DynamicObject up = model.getDynamicObjectCollection("upbillentity").addNew();
        up.set("upbill", "pm_purapplybill");
        up.set("ueenable", true);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {model});
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("pm_purapplybill");
        apply.getDynamicObjectCollection("billentry").addNew().set("qty", new BigDecimal("10"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {apply});
        DynamicObject order = BusinessDataServiceHelper.loadSingle(po.getPkValue(), ChangeFixture.SRC);
        // Links order row 0 to the apply bill's row by source table id, bill id and row id, which
        // marks the order as converted from that bill.
        DynamicObject link = order.getDynamicObjectCollection("billentry").get(0).getDynamicObjectCollection("billentry_lk").addNew();
        link.set("billentry_lk_stableid", kd.bos.entity.EntityMetadataCache.loadTableDefine("pm_purapplybill", "billentry").getTableId());
        link.set("billentry_lk_sbillid", apply.getPkValue());
        link.set("billentry_lk_sid", apply.getDynamicObjectCollection("billentry").get(0).getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {order});

        assertTrue(Host.runOperationOnPks(ChangeFixture.XBILL, "bizvalid", x.getPkValue()).isSuccess());

        // Exactly the order's pk was recorded, so the write-back was saved through change4wb, and
        // the qty still reached 12.
        assertEquals(java.util.Collections.singletonList(po.getPkValue()), Change4wbRecorder.SAVED);
        assertEquals(0, new BigDecimal("12").compareTo(BusinessDataServiceHelper.loadSingle(po.getPkValue(), ChangeFixture.SRC)
                .getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty")));
    }
}
