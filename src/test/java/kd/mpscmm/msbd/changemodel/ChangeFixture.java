/*
 * Builds saved data for the change-model tests: entity object rows, a user row, one enabled
 * purchase-order change model and an audited purchase order. changeModel calls entities itself, so
 * a test that needs only the model still gets the entity rows. purchaseOrder saves and then
 * reloads the order, so callers get the stored copy with primary keys set.
 */
package kd.mpscmm.msbd.changemodel;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Made-up input: the entity objects the change models point at, the current user, a change model for purchase
 * orders (pm_purorderbill → X-bill pm_xspurorderbill) and an audited purchase order with two rows.
 */
final class ChangeFixture {
    /**
     * Source bill entity. XBILL is the change bill that the model copies it into.
     */
    static final String SRC = "pm_purorderbill";
    static final String XBILL = "pm_xspurorderbill";

    private ChangeFixture() {
    }

    /**
     * Each id becomes a bos_entityobject whose id, number and name all equal the id. The user row
     * with id 100001 is saved on every call, and ChangeListTest loads that id to make the user an
     * administrator.
     */
    static void entities(String... ids) {
        for (String id : ids) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            o.set("id", id);
            o.set("number", id);
            o.set("name", id);
            SaveServiceHelper.save(new DynamicObject[] {o});
        }
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 100001L);
        user.set("name", "张三");
        SaveServiceHelper.save(new DynamicObject[] {user});
    }

    /** An enabled change model (type B) with remark (header), qty and price (entry) mapped, logged, written back. */
    static DynamicObject changeModel(String updateType, String validOpType) {
        // The log entity is registered along with the source bill and the X-bill.
        entities(SRC, XBILL, "plat_xbilllog");
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("plat_changemodel");
        m.set("number", "CM-PO");
        m.set("mul_name", "采购订单变更");
        // Change type B is the type ChangeModelSaveTest clashes with when it saves a second
        // enabled B model for the same source.
        m.set("changetype", "B");
        m.set("srcbill", SRC);
        m.set("xbill", XBILL);
        // enable is stored as the string "1"; other tests set "0" to disable a model.
        m.set("enable", "1");
        m.set("updatetype", updateType);
        m.set("validoptype", validOpType);
        DynamicObjectCollection map = m.getDynamicObjectCollection("mappingentity");
        // Mappings, per the switch arguments: billno is neither written back nor logged, and
        // material is logged but not written back. remark, qty and price are both written back and
        // logged.
        mapping(map, "billno", "单据头.单据编号", false, false);
        mapping(map, "remark", "单据头.备注", true, true);
        mapping(map, "material", "物料明细.物料", false, true);
        mapping(map, "qty", "物料明细.数量", true, true);
        mapping(map, "price", "物料明细.单价", true, true);
        SaveServiceHelper.save(new DynamicObject[] {m});
        return m;
    }

    /**
     * Source and target use the same key and caption, so each row maps a field onto itself, and
     * canenable is always true.
     */
    private static void mapping(DynamicObjectCollection map, String field, String caption, boolean writeBack,
                                boolean log) {
        DynamicObject row = map.addNew();
        row.set("sourcefield", field);
        row.set("sourcefieldname", caption);
        row.set("targetfield", field);
        row.set("targetfieldname", caption);
        row.set("canenable", true);
        row.set("canwriteback", writeBack);
        row.set("canlog", log);
    }

    /** An audited purchase order PO-001, version 1.1, rows: M1 10 x 5, M2 3 x 7. */
    static DynamicObject purchaseOrder() {
        DynamicObject po = BusinessDataServiceHelper.newDynamicObject(SRC);
        po.set("billno", "PO-001");
        // billstatus C is the audited state and changestatus A the not-changing state that
        // bizchange requires. BizChangeTest changes each one to trigger a refusal.
        po.set("billstatus", "C");
        po.set("changestatus", "A");
        po.set("version", "1");
        po.set("subversion", "1");
        po.set("remark", "first");
        DynamicObjectCollection rows = po.getDynamicObjectCollection("billentry");
        // Rows are M1 with qty 10 and price 5, and M2 with qty 3 and price 7. The first row's qty
        // of 10 is what the X-bill copy check and the "10 >> **12**" log check rely on.
        row(rows, "M1", 10, 5);
        row(rows, "M2", 3, 7);
        SaveServiceHelper.save(new DynamicObject[] {po});
        // Reloading returns the stored copy, whose entry rows carry the keys that tests compare
        // with entrysrcid.
        return BusinessDataServiceHelper.loadSingle(po.getPkValue(), SRC);
    }

    private static void row(DynamicObjectCollection rows, String material, int qty, int price) {
        DynamicObject r = rows.addNew();
        r.set("material", material);
        r.set("qty", BigDecimal.valueOf(qty));
        r.set("price", BigDecimal.valueOf(price));
    }
}
