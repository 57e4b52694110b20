/*
 * Runs purchase-order operations (pm_purorderbill) through Host and checks how they carry over to
 * the linked expense list 5001. Submit recalculates row amounts from the order quantity; audit,
 * unaudit and unsubmit copy the status across; delete removes the list. A failure found in the
 * list blocks the order operation itself. bizBill(status, qty) and expense(status) are both set up
 * before each operation, on top of Host.reset and baseData.
 */
package kd.mpscmm.msbd.expense.opplugin;

import static kd.mpscmm.msbd.expense.ExpenseData.BIZ_BILL;
import static kd.mpscmm.msbd.expense.ExpenseData.baseData;
import static kd.mpscmm.msbd.expense.ExpenseData.expense;
import static kd.mpscmm.msbd.expense.ExpenseData.load;
import static kd.mpscmm.msbd.expense.ExpenseData.bizBill;
import static kd.mpscmm.msbd.expense.ExpenseData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.orm.query.QFilter;
import standin.Host;

class ExpenseForBizBillOpTest {

    @BeforeEach
    void reset() {
        Host.reset();
        baseData();
    }

    @Test
    void submitRecalculatesTheExpenseListFromTheChangedOrder() {
        // Quantity 12 replaces the fixture's 10. The first row's calculated value becomes 12 and
        // its amount 12 × 3 = 36, the rate following from 10 giving 30. The whole-bill row becomes
        // 36 + 15 = 51, where 15 is the second row's unchanged amount.
        DynamicObject bill = bizBill("A", "12");
        expense("A");
        OperationResult r = Host.runOperation("pm_purorderbill", "submit", bill);
        assertTrue(r.isSuccess(), String.valueOf(r.getAllErrorOrValidateInfo()));
        DynamicObject exps = load("msbd_expensebill", 5001L);
        assertEquals("B", exps.getString("billstatus"));
        DynamicObject row = exps.getDynamicObjectCollection("rowexpenseentry").get(0);
        assertEquals(0, new BigDecimal("12").compareTo(row.getBigDecimal("r_caltypeval")));
        assertEquals(0, new BigDecimal("36").compareTo(row.getBigDecimal("r_amount")));
        assertEquals(0, new BigDecimal("51").compareTo(exps.getDynamicObjectCollection("billexpenseentry").get(0).getBigDecimal("amount")));
    }

    /**
     * Returns r_amount of the given 0-based row of the list's row expense tab.
     */
    private static BigDecimal amount(DynamicObject exps, int row) {
        return exps.getDynamicObjectCollection("rowexpenseentry").get(row).getBigDecimal("r_amount");
    }

    @Test
    void anUnchangedOrderOnlyPassesItsStatusAndAZeroAmountOrAMissingMappingBlocksTheSubmit() {
        DynamicObject bill = bizBill("A", "10");
        expense("A");
        assertTrue(Host.runOperation("pm_purorderbill", "submit", bill).isSuccess());
        DynamicObject exps = load("msbd_expensebill", 5001L);
        assertEquals("B", exps.getString("billstatus"));
        // With quantity 10 unchanged the amount stays 30 and only the status moves to B.
        assertEquals(0, new BigDecimal("30").compareTo(amount(exps, 0)));

        // The second scenario needs fresh data, so Host and base data are reset partway through
        // the test.
        Host.reset();
        baseData();
        bill = bizBill("A", "0");
        expense("A");
        OperationResult r = Host.runOperation("pm_purorderbill", "submit", bill);
        assertFalse(r.isSuccess());
        assertEquals("费用清单的行费用页签的第1行的费用金额不能为空，请通过“维护费用”功能查看。\n",
                r.getAllErrorOrValidateInfo().get(0).getMessage());
        // The refused submit leaves the purchase order in status A.
        assertEquals("A", load("pm_purorderbill", BIZ_BILL).getString("billstatus"));

        // All field mappings are deleted and replaced by one from the purchase order to
        // msbd_pricetax_expenses whose only column maps billentry. The next submit then fails with
        // a message about a field of this mapping.
        DeleteServiceHelper.delete("sbs_billfieldmapping", null);
        save("sbs_billfieldmapping", "{sourcebill:'pm_purorderbill',targetobj:'msbd_pricetax_expenses',isenable:true,"
                + "colsmap:[{targetobjcol:'billentry',sourcebillcol:'billentry',selectvalue:'0'}]}");
        r = Host.runOperation("pm_purorderbill", "submit", bizBill("A", "12"));
        assertFalse(r.isSuccess());
        assertTrue(r.getAllErrorOrValidateInfo().get(0).getMessage().startsWith(
                "“通用映射配置”中来源单据“采购订单”和目标业务实体“价格模型”的字段“"), r.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    void inAsyncModeTheSubmitMarksTheListAndTheEventRecalculatesIt() {
        // Setting recalasyn in the list's bill parameters moves the recalculation out of the
        // submit. Host.awaitPool lets the background event finish before the list is read.
        save("bos_billparameter", "{formid:'msbd_expensebill',fdata:'{\"recalasyn\":true}'}");
        DynamicObject bill = bizBill("A", "12");
        expense("A");
        assertTrue(Host.runOperation("pm_purorderbill", "submit", bill).isSuccess());
        Host.awaitPool();
        DynamicObject exps = load("msbd_expensebill", 5001L);
        // bizstatus is A, billstatus is B and the amount is already 36, which shows that the event
        // recalculated the list after the submit marked it.
        assertEquals("A", exps.getString("bizstatus"));
        assertEquals("B", exps.getString("billstatus"));
        assertEquals(0, new BigDecimal("36").compareTo(amount(exps, 0)));
    }

    @Test
    void auditUnauditAndUnsubmitCarryTheStatusOverAndDeleteRemovesTheList() {
        DynamicObject bill = bizBill("B", "10");
        expense("B");
        assertTrue(Host.runOperation("pm_purorderbill", "audit", bill).isSuccess());
        DynamicObject exps = load("msbd_expensebill", 5001L);
        assertEquals("C", exps.getString("billstatus"));
        // Auditing stores the current user as auditor; unauditing then resets the auditor to 0 and
        // the status to A.
        assertEquals(RequestContext.get().getCurrUserId(), exps.getLong("auditor_id"));
        assertTrue(Host.runOperation("pm_purorderbill", "unaudit", bill).isSuccess());
        assertEquals("A", load("msbd_expensebill", 5001L).getString("billstatus"));
        assertEquals(0L, load("msbd_expensebill", 5001L).getLong("auditor_id"));
        // The result of unsubmit is not asserted; only the list status staying A is checked.
        Host.runOperation("pm_purorderbill", "unsubmit", bill);
        assertEquals("A", load("msbd_expensebill", 5001L).getString("billstatus"));
        assertTrue(Host.runOperation("pm_purorderbill", "delete", bill).isSuccess());
        assertNull(load("msbd_expensebill", 5001L));
    }

    @Test
    void unauditIsRefusedOnceARowHasAPayable() {
        DynamicObject bill = bizBill("C", "10");
        expense("C");
        // Marks entry 5202 as having a payable directly in the scm database, bypassing the
        // operations, so the unaudit check finds it.
        DB.execute(new DBRoute("scm"), "update t_msbd_expensebillrow set fhasap = '1' where fentryid = ?", new Object[] {5202L});
        OperationResult r = Host.runOperation("pm_purorderbill", "unaudit", bill);
        assertFalse(r.isSuccess());
        assertEquals("当前单据的费用清单明细已生成应付，不允许反审核。", r.getAllErrorOrValidateInfo().get(0).getMessage());
        // The refused unaudit leaves the list in status C.
        assertEquals("C", load("msbd_expensebill", 5001L).getString("billstatus"));
    }
}
