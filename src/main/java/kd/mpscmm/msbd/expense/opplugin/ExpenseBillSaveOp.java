/*
 * Save operation plug-in for expense bills. It loads the whole-bill and row expense entry fields
 * that the save validator reads, and it registers that validator so each saved bill is checked by
 * it.
 */
package kd.mpscmm.msbd.expense.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description:费用处理单
 */
public class ExpenseBillSaveOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ExpenseBillSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both entry collections and their field keys are listed here because the validator reads
        // amount, price type, currency, settlement org and expense item from them; any key left
        // out would not be loaded on the entities handed to the validator.
        e.getFieldKeys().add("billexpenseentry");
        e.getFieldKeys().add("rowexpenseentry");
        e.getFieldKeys().add("pricetype");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("priceval");
        e.getFieldKeys().add("r_priceval");
        e.getFieldKeys().add("r_matnum");
        e.getFieldKeys().add("r_settleorg");
        e.getFieldKeys().add("amount");
        e.getFieldKeys().add("r_amount");
        e.getFieldKeys().add("r_expsitm");
        e.getFieldKeys().add("r_pricetype");
        e.getFieldKeys().add("r_currency");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // One validator instance covers every bill in the batch and reports row problems at Error
        // level.
        e.addValidator(new ExpenseBillSaveValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }
}
