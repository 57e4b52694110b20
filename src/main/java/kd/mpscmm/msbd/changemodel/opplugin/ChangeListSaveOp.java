/*
 * Save plugin that asks for the type, changebill and fieldid fields to be loaded with the saved
 * records and registers ChangeListValidator, which checks them during save.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mpscmm.msbd.changemodel.validator.ChangeListValidator;

public class ChangeListSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("type");
		e.getFieldKeys().add("changebill");
		e.getFieldKeys().add("type");
		e.getFieldKeys().add("fieldid");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new ChangeListValidator());

	}

}
