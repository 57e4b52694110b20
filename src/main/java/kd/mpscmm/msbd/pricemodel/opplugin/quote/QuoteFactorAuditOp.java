/*
 * Audit operation plugin for quote factors: it loads the fields that QuoteFactorValidator reads
 * and registers that validator for the operation.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Content: 取价因素-审核
 */
public class QuoteFactorAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys put the status, quote bill, master id, enable flag and price position on the
        // entities handed to the validator.
        List<String> keys = e.getFieldKeys();
        keys.add("status");
        keys.add("quotebill");
        keys.add("masterid");
        keys.add("enable");
        keys.add("priceposition");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QuoteFactorValidator());
    }

}
