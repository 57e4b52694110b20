/*
 * Tests the change white list and black list for the purchase-order bill. It covers picking a
 * field through a field-select form and admin-only opening of the black list. It also covers the
 * save rules that keep a field off both lists at once and reject duplicate or switched-off rows.
 * Each test resets Host and registers only the source entity, and list builds unsaved list bills
 * that runOperation then saves.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.FormView;
import standin.Host;

class ChangeListTest {

    @BeforeEach
    void reset() {
        Host.reset();
        ChangeFixture.entities(ChangeFixture.SRC);
    }

    /**
     * Builds an unsaved list bill for the source with one entryentity row per field, each with
     * canchange on. A row therefore fails the switch rule only when a test turns it off.
     */
    private static DynamicObject list(String entity, String type, String... fields) {
        DynamicObject l = BusinessDataServiceHelper.newDynamicObject(entity);
        l.set("changebill", ChangeFixture.SRC);
        l.set("type", type);
        for (String f : fields) {
            DynamicObject row = l.getDynamicObjectCollection("entryentity").addNew();
            row.set("fieldid", f);
            row.set("canchange", true);
        }
        return l;
    }

    /**
     * Collects messages in result order; tests compare the toString, so both order and count
     * matter.
     */
    private static List<String> messages(OperationResult r) {
        List<String> out = new ArrayList<>();
        for (IOperateInfo i : r.getAllErrorOrValidateInfo()) {
            out.add(i.getMessage());
        }
        return out;
    }

    /** J4: picking a field of the bill: the tree of its fields is offered; the choice sets id and caption. */
    @Test
    void pickFieldFromBillTree() {
        FormView view = Host.openForm("msbd_changewhitelist");
        view.getModel().setValue("type", "A");
        view.getModel().setValue("changebill", ChangeFixture.SRC);
        // Clicking fieldname opens msbd_fieldselect, whose treenodes parameter is a JSON string
        // that must name qty and remark.
        view.click("fieldname");

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("msbd_fieldselect", shown.getFormId());
        String tree = (String) shown.getCustomParams().get("treenodes");
        assertTrue(tree.contains("\"qty\"") && tree.contains("\"remark\""), tree);
        // Returning qty from that form fills row 0 with the field id and its caption from the bill
        // tree.
        view.closedCallBack("fieldname", "qty");
        assertEquals("qty", view.getModel().getValue("fieldid", 0));
        assertEquals("物料明细.数量", view.getModel().getValue("fieldname", 0));
    }

    /** J4: only administrators open the black list. */
    @Test
    void blackListOnlyForAdmins() {
        // After reset the fixture user is not an admin, so the open is cancelled. Setting isadmin
        // and saving lets the next open through.
        assertTrue(Host.openForm("msbd_changeblacklist").isCancelled());
        DynamicObject me = BusinessDataServiceHelper.loadSingle(100001L, "bos_user");
        me.set("isadmin", true);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {me});
        assertFalse(Host.openForm("msbd_changeblacklist").isCancelled());
    }

    /** J5: a white-list field already on the black list is refused (and the reverse). */
    @Test
    void whiteAndBlackListExcludeEachOther() {
        // price is put on the black list first.
        assertTrue(Host.runOperation("msbd_changeblacklist", "save", list("msbd_changeblacklist", "B", "price")).isSuccess());

        OperationResult r = Host.runOperation("msbd_changewhitelist", "save", list("msbd_changewhitelist", "A", "qty", "price"));

        assertFalse(r.isSuccess());
        // Only row 2 (price) is reported, and the whole save fails. Because nothing was stored, a
        // white list with qty alone then saves. The check also runs the other way: qty is then
        // refused on the black list.
        assertEquals("[“变更字段”第2行的“price”已在黑名单中存在，请修改。]", messages(r).toString());
        assertTrue(Host.runOperation("msbd_changewhitelist", "save", list("msbd_changewhitelist", "A", "qty")).isSuccess());
        assertEquals("[“变更字段”第1行的“qty”已在白名单中存在，请修改。]",
                messages(Host.runOperation("msbd_changeblacklist", "save", list("msbd_changeblacklist", "B", "qty"))).toString());
    }

    /** J5: a white-list row needs a switch on; a field may be listed once. */
    @Test
    void rowRules() {
        DynamicObject l = list("msbd_changewhitelist", "A", "qty", "qty");
        // Row 1 has its only switch off and row 2 repeats qty. Exactly two errors come back in row
        // order, so a duplicate is flagged only on its later row.
        l.getDynamicObjectCollection("entryentity").get(0).set("canchange", false);

        assertEquals("[“变更字段”第1行，需要至少打开一个开关，请修改。, “变更字段”第2行的“qty”存在重复，请修改。]",
                messages(Host.runOperation("msbd_changewhitelist", "save", l)).toString());
    }
}
