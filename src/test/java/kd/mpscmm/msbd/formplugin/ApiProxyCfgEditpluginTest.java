/*
 * Tests the config edit form msbd_tree_apiproxycfg. Opening stored config 800 fills the combos
 * from its bills and disables the preset and number fields. The per-row combo choices depend on
 * the parameter type. Choosing conversion rule 900 fills the source and target bills, and saving
 * derives the config's name and number from the rule. The rule detail opens the conversion rule
 * designer with its save and design controls off.
 */
package kd.mpscmm.msbd.formplugin;

import static kd.mpscmm.msbd.ApiFixture.pushScene;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.FormView;
import standin.Host;

/** J4 the config edit form and J8 opening its conversion rule read-only. */
class ApiProxyCfgEditpluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        pushScene(false, 100);
    }

    /**
     * Reads the value of each combo item; the items arrive as a raw list and are cast to
     * ComboItem.
     */
    private static List<String> values(List<?> items) {
        List<String> values = new ArrayList<>();
        for (Object item : items) {
            values.add(((ComboItem) item).getValue());
        }
        return values;
    }

    @Test
    void openingAStoredConfigSetsItsCombosAndLocks() {
        FormView form = Host.openForm("msbd_tree_apiproxycfg", 800L);
        assertEquals("billentry", form.getModel().getValue("srcentrykey"));
        assertEquals("[billentry]", values(((ComboEdit) form.getControl("targetentrykey")).getComboItems()).toString());
        // A stored config keeps ispreset and number disabled while the save button stays enabled.
        assertFalse(form.isEnabled("ispreset"));
        assertFalse(form.isEnabled("number"));
        assertTrue(form.isEnabled("bar_save"));
        assertTrue(form.isVisible("srcbill"));
        assertEquals("[amount]", values(((ComboEdit) form.getControl("amountkey")).getComboItems()).toString());
        assertEquals("[unsubmit, delete]", values(((ComboEdit) form.getControl("undooperation")).getComboItems()).toString());

        // assign methods per row: a number row may also be the master quantity, a text row only covers
        int row = form.getModel().createNewEntryRow("assignentry");
        form.getModel().setValue("tarparamtype", "Decimal", row);
        EntryGrid grid = form.getControl("assignentry");
        assertEquals("[A]", values(grid.getPackagedRow(1).getComboList()).toString());
        // Stored row 1 offers only A, while the new Decimal row offers A through E.
        assertEquals("[A, B, C, D, E]", values(grid.getPackagedRow(row).getComboList()).toString());

        // Setting audit as the operation of row 2 fills that row's undo operations as the
        // comma-wrapped list of unsubmit and delete.
        form.getModel().setValue("operation", "audit", 2);
        assertEquals(",unsubmit,delete,", form.getModel().getValue("undooperation", 2));
        form.getModel().setValue("bizscenes", "CREBILL");
        // Switching the scene to CREBILL hides the source bill field.
        assertFalse(form.isVisible("srcbill"));
    }

    @Test
    void choosingARuleSetsTheBillsAndSavingNamesTheConfig() {
        FormView form = Host.openForm("msbd_tree_apiproxycfg");
        form.getModel().setValue("bizscenes", "BOTP");
        form.getModel().setValue("enable", "1");
        // Picking rule 900 fills both bills and the target entry key, and leaves the assign entry
        // empty.
        form.getModel().setValue("botprule", 900L);
        assertEquals("t003_srcbill", ((DynamicObject) form.getModel().getValue("srcbill")).getPkValue());
        assertEquals("t003_tarbill", ((DynamicObject) form.getModel().getValue("targetbill")).getPkValue());
        assertEquals("billentry", form.getModel().getValue("targetentrykey"));
        assertEquals(0, form.getModel().getEntryRowCount("assignentry"));
        assertTrue(form.invokeOperation("save").isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(),
                "msbd_tree_apiproxycfg");
        assertEquals("源单下推目标单", saved.getString("name"));
        // The saved name is the rule's name, the number joins the source and target bill ids with
        // a dash, and the stored billstatus is C.
        assertEquals("t003_srcbill-t003_tarbill", saved.getString("number"));
        assertEquals("C", saved.getString("billstatus"));
    }

    @Test
    void theRuleDetailOpensTheRuleDesignerReadOnly() {
        FormView form = Host.openForm("msbd_tree_apiproxycfg", 800L);
        form.viewDetail("botprule", -1);
        FormView rule = form.getLastShownView();
        assertEquals("botp_convertrule", rule.getFormId());
        // The page id joins the rule id and the source and target bill ids with underscores.
        assertEquals("900_t003_srcbill_t003_tarbill", rule.getFormShowParameter().getPageId());
        assertFalse(rule.isVisible("btnsave"));
        assertFalse(rule.isEnabled("tbctrl_design"));
        assertEquals("t003_tarbill", rule.getFormShowParameter().getCustomParam("TargetBill"));
    }
}
