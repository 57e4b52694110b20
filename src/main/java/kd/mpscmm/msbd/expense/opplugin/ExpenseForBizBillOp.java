/*
 * Operation plug-in on business bills that keeps linked expense handling in step with the bill's
 * lifecycle, and does nothing when the expense-handling parameter is off. On submit it loads the
 * extra properties that ExpenseBillHelper lists for the entity, and two validators check submit
 * and unaudit. Delete, unsubmit, audit and unaudit are passed to ExpenseService inside the
 * transaction. Submit recalculation runs either there (synchronous mode) or after the transaction
 * for successful batches (asynchronous mode), as chosen by getReCalAsyn.
 */
package kd.mpscmm.msbd.expense.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;
import kd.mpscmm.msbd.expense.business.service.ExpenseService;
import kd.mpscmm.msbd.expense.validation.ExpenseForBizBillSubmitValidator;
import kd.mpscmm.msbd.expense.validation.ExpenseForBizBillUnAuditValidator;

public class ExpenseForBizBillOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(ExpenseForBizBillOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The operation key decides whether extra fields are loaded; only submit needs them.
        String operateKey = this.operateMeta.get("key").toString();

        //提交
        boolean expsScmParam = ExpenseBillHelper.getExpenseScmParam();
        if (expsScmParam && "submit".equals(operateKey)) {

            String srcEntity = this.billEntityType.getName();
            // The property list is looked up by entity name, so the same plug-in can serve
            // different bill types.
            List<String> propLst = ExpenseBillHelper.getSelPropsLst(srcEntity);

            if (propLst != null && propLst.size() > 0) {
                for (String prop : propLst) {
                    e.getFieldKeys().add(prop);
                }
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExpenseForBizBillSubmitValidator());
        e.addValidator(new ExpenseForBizBillUnAuditValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //【费用处理】参数是否启用
        boolean expsScmParam = ExpenseBillHelper.getExpenseScmParam();
        // With expense handling off, no operation touches expense records.
        if (!expsScmParam) {
            return;
        }

        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        String bizBillEntity = this.billEntityType.getName();
        // Ids are collected into a set, so duplicate entities count once.
        Set<Long> bizBillIds = new HashSet<>(2);

        for (int i = 0; i < dataEntities.length; i++) {
            Long bizBillId = dataEntities[i].getLong("id");
            bizBillIds.add(bizBillId);
        }

        if (CommonUtils.isNull(bizBillIds)) {
            return;
        }

        try {
            //【集计异步重算】参数是否异步重算
            boolean reCalAsyn = ExpenseBillHelper.getReCalAsyn();
            // Submit is handled here only in synchronous mode; in asynchronous mode
            // afterExecuteOperationTransaction handles it, so the two hooks never both run it
            // under the same setting.
            if ("submit".equals(operationKey) && !reCalAsyn) {

                // The synStatusBillIds and needReCal option variables are read as strings and
                // passed to the service unchanged.
                String synStatusIdStr = this.getOption().getVariableValue("synStatusBillIds");
                String needReCalIdStr = this.getOption().getVariableValue("needReCal");
                ExpenseService.submitForExpsBill(bizBillEntity, bizBillIds, synStatusIdStr, needReCalIdStr);
            }
            if ("delete".equals(operationKey)) {
                ExpenseService.deleteExpenseBill(bizBillIds);
            }
            if ("unsubmit".equals(operationKey)) {
                // Status operations pass the billstatus field name and the operation key as the
                // status value.
                ExpenseService.synExpsStatus(bizBillEntity, bizBillIds, "billstatus", "unsubmit");
            }
            if ("audit".equals(operationKey)) {
                ExpenseService.synExpsStatus(bizBillEntity, bizBillIds, "billstatus", "audit");
            }
            if ("unaudit".equals(operationKey)) {
                ExpenseService.synExpsStatus(bizBillEntity, bizBillIds, "billstatus", "unaudit");
            }
        } catch (Exception ex) {
            // Any failure is logged with its stack trace and rethrown as a KDBizException with a
            // generic message, so the original cause is visible only in the log.
            log.error("Exps_RecalForSubmit:", ex);
            String expsCheckMsg = ResManager.loadKDString("费用处理异常。", "ExpenseForBizBillOp_0", "mpscmm-msbd-expense");
            throw new KDBizException(expsCheckMsg);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        boolean expsScmParam = ExpenseBillHelper.getExpenseScmParam();
        if (!expsScmParam) {
            return;
        }

        // This hook acts only in asynchronous-recalculation mode.
        boolean reCalAsyn = ExpenseBillHelper.getReCalAsyn();
        if (!reCalAsyn) {
            return;
        }

        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        String bizBillEntity = this.billEntityType.getName();
        Set<Long> bizBillIds = new HashSet<>(2);

        for (int i = 0; i < dataEntities.length; i++) {
            Long bizBillId = dataEntities[i].getLong("id");
            bizBillIds.add(bizBillId);
        }

        if (CommonUtils.isNull(bizBillIds)) {
            return;
        }

        // The success list only decides whether to run; submitForExpsBill still receives every id
        // collected from the batch.
        List<Object> successIds = operationResult.getSuccessPkIds();
        if (CommonUtils.isNull(successIds)) {
            return;
        } else {
            // Only submit is handled after the transaction; the other keys are dealt with in
            // endOperationTransaction.
            if ("submit".equals(operationKey)) {
                String synStatusIdStr = this.getOption().getVariableValue("synStatusBillIds");
                String needReCalIdStr = this.getOption().getVariableValue("needReCal");
                ExpenseService.submitForExpsBill(bizBillEntity, bizBillIds, synStatusIdStr, needReCalIdStr);
            }
        }
    }

}
