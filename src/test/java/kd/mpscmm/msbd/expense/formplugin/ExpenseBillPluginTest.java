/*
 * Exercises the expense list form opened from purchase order BIZ_BILL through its editexpense
 * operation. baseData and the ExpenseData helpers seed the order with rows of 10 and 5 pieces and,
 * where needed, expense list 5001 at 3 per piece. Each test edits the list's model and checks how
 * a whole-bill price is spread over the row expenses and summed back into the bill amount.
 */
package kd.mpscmm.msbd.expense.formplugin;

import static kd.mpscmm.msbd.expense.ExpenseData.BIZ_BILL;
import static kd.mpscmm.msbd.expense.ExpenseData.baseData;
import static kd.mpscmm.msbd.expense.ExpenseData.expense;
import static kd.mpscmm.msbd.expense.ExpenseData.load;
import static kd.mpscmm.msbd.expense.ExpenseData.bizBill;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import standin.FormView;
import standin.Host;

class ExpenseBillPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        baseData();
    }

    /**
     * Reads a numeric cell; callers compare with compareTo so the scale of the stored value
     * doesn't matter.
     */
    private static BigDecimal value(FormView view, String key, int row) {
        return (BigDecimal) view.getModel().getValue(key, row);
    }

    @Test
    void aNewWholeBillPriceIsPassedToTheRowsSharingItAndSummedBack() {
        bizBill("A", "10");
        expense("A");
        FormView biz = Host.openForm("pm_purorderbill", BIZ_BILL);
        biz.invokeOperation("editexpense");
        FormView exps = biz.getLastShownView();
        // Changing a shared whole-bill price asks for confirmation before the row prices are
        // rewritten.
        exps.getModel().setValue("priceval", new BigDecimal("5"), 0);
        assertEquals("计费基价修改后，将批量修改行费用的计费基价，是否继续？", exps.getConfirms().get(0).message);
        exps.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, new BigDecimal("5").compareTo(value(exps, "r_priceval", 1)));
        // Rows become 10 × 5 = 50 and 5 × 5 = 25, and the bill amount is their sum, 75; saving
        // keeps 75.
        assertEquals(0, new BigDecimal("50").compareTo(value(exps, "r_amount", 0)));
        assertEquals(0, new BigDecimal("25").compareTo(value(exps, "r_amount", 1)));
        assertEquals(0, new BigDecimal("75").compareTo(value(exps, "amount", 0)));
        exps.invokeOperation("save");
        assertEquals(0, new BigDecimal("75").compareTo(load("msbd_expensebill", 5001L)
                .getDynamicObjectCollection("billexpenseentry").get(0).getBigDecimal("amount")));
    }

    @Test
    void aWholeBillRowOnANewListTakesTheOrdersCurrencyAndIsSharedOverItsRows() {
        bizBill("A", "10");
        FormView biz = Host.openForm("pm_purorderbill", BIZ_BILL);
        biz.invokeOperation("editexpense");
        FormView exps = biz.getLastShownView();
        exps.getModel().createNewEntryRow("billexpenseentry");
        // The new whole-bill row takes currency 7 from the order.
        assertEquals(7L, ((DynamicObject) exps.getModel().getValue("currency", 0)).getPkValue());
        exps.getModel().setValue("pricetype", 91L, 0);
        exps.getModel().setValue("priceval", new BigDecimal("3"), 0);
        // Price type 91 charges per quantity, so one row is made per order row: 10 × 3 = 30 and 5
        // × 3 = 15, with row 1 linked to order row 4002.
        assertEquals(0, new BigDecimal("30").compareTo(value(exps, "r_amount", 0)));
        assertEquals(0, new BigDecimal("15").compareTo(value(exps, "r_amount", 1)));
        assertEquals(4002L, exps.getModel().getValue("mainbillentryid", 1));
        assertEquals(0, new BigDecimal("45").compareTo(value(exps, "amount", 0)));
        exps.getModel().createNewEntryRow("billexpenseentry");
        exps.getModel().setValue("pricetype", 91L, 1);
        // A second whole-bill row with the same price type is refused: the value is cleared and
        // exactly one tip is raised.
        assertEquals(null, exps.getModel().getValue("pricetype", 1));
        assertEquals(1, exps.getTipNotifications().size());
    }

    @Test
    void declinedPriceChangeRestoresTheOldPrice() {
        bizBill("A", "10");
        expense("A");
        FormView biz = Host.openForm("pm_purorderbill", BIZ_BILL);
        biz.invokeOperation("editexpense");
        FormView exps = biz.getLastShownView();
        exps.getModel().setValue("priceval", new BigDecimal("4.50"), 0);
        // Answering No puts the old price of 3 back and leaves row 0 at 10 × 3 = 30.
        exps.answerConfirm(MessageBoxResult.No);
        assertEquals(0, new BigDecimal("3").compareTo(value(exps, "priceval", 0)));
        assertEquals(0, new BigDecimal("30").compareTo(value(exps, "r_amount", 0)));
    }

    @Test
    void pickingSeveralOrderRowsFillsTheCurrentRowAndTheAddedOnesOnly() {
        bizBill("A", "10");
        FormView biz = Host.openForm("pm_purorderbill", BIZ_BILL);
        biz.invokeOperation("editexpense");
        FormView exps = biz.getLastShownView();
        exps.getModel().createNewEntryRow("rowexpenseentry");
        exps.getModel().createNewEntryRow("rowexpenseentry");
        exps.getModel().setEntryCurrentRowIndex("rowexpenseentry", 0);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(BIZ_BILL, 4001L, "billentry"));
        picked.add(new ListSelectedRow(BIZ_BILL, 4002L, "billentry"));
        // With two blank rows and row 0 current, picking two order rows fills row 0 and appends a
        // new row 2 for the second pick, leaving the blank row 1 unlinked at 0.
        exps.closedCallBack("r_matnum", picked);
        assertEquals(4001L, exps.getModel().getValue("r_bizentryid", 0));
        assertEquals(0L, exps.getModel().getValue("r_bizentryid", 1));
        assertEquals(4002L, exps.getModel().getValue("r_bizentryid", 2));
    }
}
