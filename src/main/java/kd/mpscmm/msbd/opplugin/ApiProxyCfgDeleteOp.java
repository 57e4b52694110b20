/*
 * Prepares the delete of proxy configs by loading the ispreset field and registering
 * ApiProxyCfgDeleteValidator, which checks the entities before the delete goes ahead.
 */
package kd.mpscmm.msbd.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mpscmm.msbd.opplugin.validator.ApiProxyCfgDeleteValidator;

public class ApiProxyCfgDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Puts ispreset among the fields loaded for the operation, so the validator can read it.
        e.getFieldKeys().add("ispreset");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ApiProxyCfgDeleteValidator());
    }


}
