/*
 * Submit operation for the planner material control bill. It loads the control-dimension header
 * fields and the row fields, then registers PlanAllowCtrlDuplicateValidator to check the rows.
 */
package kd.mpscmm.msbd.basedata.opplugin.allowCtrl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mpscmm.msbd.basedata.opplugin.allowCtrl.validator.PlanAllowCtrlDuplicateValidator;

public class PlanAllowCtrlSubmitOp extends AbstractOperationServicePlugIn {
    public PlanAllowCtrlSubmitOp() {
    }

    /**
     * Loads the fields the duplicate check reads, plus the row sequence number, so they are
     * present on the data entity when validation runs.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("controldimension");
        e.getFieldKeys().add("operator");
        e.getFieldKeys().add("operatorgroup");
        e.getFieldKeys().add("dept");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("materialgroup");
        e.getFieldKeys().add("entryentity.seq");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PlanAllowCtrlDuplicateValidator());
    }
}
