/*
 * Implements IXBillChangeService for the tests. getXBillEntryAndOp maps the billentry entry to its
 * change type and source id fields. Each hook appends its name to the static CALLS list, which
 * ExtensionAndHelpersTest clears before each test and compares afterwards.
 */
package kd.mpscmm.msbd.changemodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.changemodel.business.service.IXBillChangeService;

/** A caller's X-bill extension for purchase orders: names the entry's fields, records and marks its hooks. */
public class OrderChangeService implements IXBillChangeService {
    /**
     * Static, so calls made through instances the platform creates from the class name are still
     * visible to the test.
     */
    static final List<String> CALLS = new ArrayList<>();

    @Override
    public Map<String, Map<String, String>> getXBillEntryAndOp() {
        // Keys come from the interface's constants; the values are the field names of the X
        // purchase order's entry.
        Map<String, String> entry = new HashMap<>();
        entry.put(ENTRY_ENTITY, "billentry");
        entry.put(ENTRY_CHANGETYPE, "entrychangetype");
        entry.put(ENTRY_SRCID, "entrysrcid");
        Map<String, Map<String, String>> result = new HashMap<>();
        result.put("billentry", entry);
        return result;
    }

    @Override
    public void afterSrcBillChange4X(DynamicObject xBill) {
        CALLS.add("afterSrcBillChange4X");
        // For example, a changebillno of "PO-001_1" gives the reason "made by PO-001_1".
        xBill.set("changereason", "made by " + xBill.getString("changebillno"));
    }

    @Override
    public void beforeXBillSave(DynamicObject xBill) {
        CALLS.add("beforeXBillSave");
    }

    @Override
    public void afterXBillSave(DynamicObject xBill) {
        CALLS.add("afterXBillSave");
    }
}
