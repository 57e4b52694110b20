/*
 * Tests the expense actions on the purchase order form: editexpense opens or starts its expense
 * list, and pushap turns its expense rows into a payable. Each test resets Host and reseeds
 * baseData, then saves the order, and an expense list where needed, in the bill status the case
 * calls for. The results are checked through the order view's tips and shown views and through
 * records loaded from storage.
 */
package kd.mpscmm.msbd.expense.formplugin;

import static kd.mpscmm.msbd.expense.ExpenseData.BIZ_BILL;
import static kd.mpscmm.msbd.expense.ExpenseData.baseData;
import static kd.mpscmm.msbd.expense.ExpenseData.expense;
import static kd.mpscmm.msbd.expense.ExpenseData.load;
import static kd.mpscmm.msbd.expense.ExpenseData.bizBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import standin.FormView;
import standin.Host;
import standin.Store;

class ExpenseForBizBillEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        baseData();
    }

    @Test
    void maintainExpensesOpensTheOrdersListOrANewOneForIt() {
        bizBill("A", "10");
        expense("A");
        FormView view = Host.openForm("pm_purorderbill", BIZ_BILL);
        assertTrue(view.isVisible("bar_expense"));
        // An order in A with expense list FY-001 opens that list for editing.
        view.invokeOperation("editexpense");
        FormView exps = view.getLastShownView();
        assertEquals("msbd_expensebill", exps.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.EDIT, exps.getFormShowParameter().getStatus());
        assertEquals("FY-001", exps.getModel().getValue("billno"));

        // Deleting every expense bill makes the same operation open a new list prefilled with the
        // order's id, number and org.
        DeleteServiceHelper.delete("msbd_expensebill", null);
        view.invokeOperation("editexpense");
        exps = view.getLastShownView();
        assertEquals(OperationStatus.ADDNEW, exps.getFormShowParameter().getStatus());
        assertEquals(BIZ_BILL, exps.getModel().getValue("bizbillid"));
        assertEquals("PO-001", exps.getModel().getValue("bizbillno"));
        assertEquals(1L, ((DynamicObject) exps.getModel().getValue("org")).getPkValue());
    }

    @Test
    void expensesAreRefusedOnSubmittedOrUnsavedOrdersAndHiddenWhenSwitchedOff() {
        bizBill("B", "10");
        FormView view = Host.openForm("pm_purorderbill", BIZ_BILL);
        // An order in B is refused with a tip, and no form is shown.
        view.invokeOperation("editexpense");
        assertEquals("当前单据已提交或已审核，不能再新增费用。", view.getTipNotifications().get(0));
        assertTrue(view.getShownViews().isEmpty());
        FormView fresh = Host.openForm("pm_purorderbill");
        // An unsaved order gets a tip asking to save it first.
        fresh.invokeOperation("editexpense");
        assertEquals("请保存单据。", fresh.getTipNotifications().get(0));
        // Deleting the EXPENSE001 switch record hides the push-payable button.
        DeleteServiceHelper.delete("sbs_scmcapplevelparam", null);
        assertFalse(Host.openForm("pm_purorderbill", BIZ_BILL).isVisible("bar_pushap"));
    }

    @Test
    void pushPayablesMakesOnePayableWithTheOrdersRowsAndMarksTheExpenseRows() {
        bizBill("C", "10");
        expense("C");
        FormView view = Host.openForm("pm_purorderbill", BIZ_BILL);
        // Both the order and the expense list are in C before the push.
        view.invokeOperation("pushap");
        List<DynamicObject> aps = Store.load("ap_busbill", null, "id");
        // The tips are passed as the failure message, so a refused push shows why.
        assertEquals(1, aps.size(), String.valueOf(view.getTipNotifications()));
        DynamicObject entry = aps.get(0).getDynamicObjectCollection("entry").get(0);
        assertEquals(5201L, entry.getLong("e_srcentryid"));
        assertEquals("pm_purorderbill", entry.getString("e_corebilltype"));
        assertEquals(61L, entry.get("e_measureunit_id"));
        // The payable row points back to the order and its row 4001 through a JSON tag.
        assertEquals(JSON.parseObject("{id:[" + BIZ_BILL + "],entryid:[4001]}"), JSON.parseObject(entry.getString("e_expensebillids_tag")));
        // The second expense row is marked as pushed too.
        assertTrue(load("msbd_expensebill", 5001L).getDynamicObjectCollection("rowexpenseentry").get(1).getBoolean("hasap"));
        ListShowParameter list = (ListShowParameter) view.getLastShownView().getFormShowParameter();
        assertEquals("ap_busbill", list.getBillFormId());
        // A second push finds no unpushed expense rows, raises a tip, and adds no payable.
        view.invokeOperation("pushap");
        assertEquals("没有满足条件的费用数据。", view.getTipNotifications().get(0));
        assertEquals(1, Store.load("ap_busbill", new QFilter[0], "id").size());
    }
}
