/*
 * Save plugin for change plans. It asks for the plan fields the validators read to be loaded, then
 * registers four validators for the save in turn: uniqueness, base data, entry, and
 * ChangeModelWlValidator.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mpscmm.msbd.changemodel.validator.ChangeModelBcValidator;
import kd.mpscmm.msbd.changemodel.validator.ChangeModelEntryValidator;
import kd.mpscmm.msbd.changemodel.validator.ChangeModelUniqueValidator;
import kd.mpscmm.msbd.changemodel.validator.ChangeModelWlValidator;

/**
 * 变更方案 保存操作服务插件
 */

public class ChangeModelSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// A validator that reads a field not listed here will not find it on the loaded entity, so
		// new checks need their keys added.
		e.getFieldKeys().add("customparameter");
		e.getFieldKeys().add("changetype");
		e.getFieldKeys().add("srcbill");
		e.getFieldKeys().add("enable");
		e.getFieldKeys().add("batchxbill");
		e.getFieldKeys().add("srcbilltype");
		e.getFieldKeys().add("targetfield");
		e.getFieldKeys().add("revisefield");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 变更方案唯一性校验器
		e.addValidator(new ChangeModelUniqueValidator());

		//基础资料校验器
		e.addValidator(new ChangeModelBcValidator());
		
		//单据体校验器
		e.addValidator(new ChangeModelEntryValidator());

		e.addValidator(new ChangeModelWlValidator());
	}

}
