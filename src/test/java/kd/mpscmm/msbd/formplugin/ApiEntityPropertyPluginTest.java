/*
 * Checks the property picker msbd_entity_selectprop opened from the config edit form. It lists the
 * target bill's header fields, switches to an entry's fields when that tree node is clicked, and
 * on OK writes the picked fields back as assign rows. Opening the picker before a conversion rule
 * is chosen is refused with a tip.
 */
package kd.mpscmm.msbd.formplugin;

import static kd.mpscmm.msbd.ApiFixture.pushScene;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import standin.FormView;
import standin.Host;

/** J5 adding assign rows from the property picker and J6 the picker (msbd_entity_selectprop) itself. */
class ApiEntityPropertyPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        pushScene(false, 100);
    }

    /**
     * Collects one field's string value from each row of an entry on the view, in row order, so
     * whole columns can be compared as text.
     */
    private static List<String> column(FormView view, String entry, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            values.add(row.getString(field));
        }
        return values;
    }

    @Test
    void pickedTargetFieldsBecomeAssignRows() {
        FormView form = Host.openForm("msbd_tree_apiproxycfg", 800L);
        form.invokeOperation("assignnewentry");
        FormView picker = form.getLastShownView();
        assertEquals("msbd_entity_selectprop", picker.getFormId());
        // the head of the target bill first, then its rows under the entry node
        assertEquals("[id, billno, billstatus, remark, biztime]", column(picker, "entryentity", "full_number").toString());
        // Clicking the billentry node under the target bill switches the list to that entry's
        // fields, with the entry itself first.
        picker.treeNodeClick("treeviewap", "t003_tarbill@REF", "t003_tarbill.billentry@REF@Entries");
        List<String> rows = column(picker, "entryentity", "full_number");
        assertEquals("billentry", rows.get(0));
        // ticking a row field also selects its entry
        picker.rowClick("entryentity", rows.indexOf("billentry.qty"), false);
        assertEquals("[billentry.qty, billentry]", column(picker, "entryselect", "sfull_number").toString());
        assertEquals("已选（2）", ((Label) picker.getControl("labelcount")).getText());
        picker.click("btn_ok");

        assertTrue(picker.isClosed());
        List<String> keys = column(form, "assignentry", "tarbillassignfieldkey");
        // The picked fields are added after the rows config 800 already holds; billentry appears
        // only once, and billentry.qty comes last.
        assertEquals("[billentry, billentry.note, remark, billentry.qty]", keys.toString());
        DynamicObject qtyRow = form.getModel().getEntryEntity("assignentry").get(3);
        // The new row takes the field's type, Decimal, and its key as the parameter name.
        assertEquals("Decimal", qtyRow.getString("tarparamtype"));
        assertEquals("billentry.qty", qtyRow.getString("tarparamname"));
    }

    @Test
    void thePickerNeedsTheBillsFirst() {
        // A new config has no conversion rule yet, so srcnewentry only shows a tip and opens no
        // view.
        FormView form = Host.openForm("msbd_tree_apiproxycfg");
        form.invokeOperation("srcnewentry");
        assertEquals("请先选择单据转换规则。", form.getTipNotifications().get(0));
        assertTrue(form.getShownViews().isEmpty());
    }
}
