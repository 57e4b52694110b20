/*
 * Before the check log detail form binds its data, fills in the result explanation for each entry.
 * Texts for the fail and warning results are looked up from the check item's number through
 * ResultExplainEnum. Each is copied into resultexplain and resultexplain_tag of every entry with
 * that result. Entries with any other result keep their loaded values.
 */
package kd.mpscmm.msbd.checktool.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.msbd.checktool.common.enums.CheckResultEnum;
import kd.mpscmm.msbd.checktool.common.enums.ResultExplainEnum;

/**
 * 校验日志详情页插件
 * 
 */
public class CheckLogFormPlugin extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		DynamicObject checkItem = (DynamicObject) getModel().getValue("checkitem");
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");

		// Both texts are looked up once before the loop, so every entry with the same result gets
		// the same text. The lookup reads the check item's number, so the checkitem value must be
		// present.
		String failResultExplain = getResultExplain(checkItem, CheckResultEnum.FAIL.getType());
		String warningResultExplain = getResultExplain(checkItem, CheckResultEnum.WARNING.getType());
		for (DynamicObject entry : entryEntity) {
			// 界面设置结果说明
			String checkResult = entry.getString("checkresult");
			if (CheckResultEnum.FAIL.getType().equals(checkResult)) {
				entry.set("resultexplain", failResultExplain);
				entry.set("resultexplain_tag", failResultExplain);
			} else if (CheckResultEnum.WARNING.getType().equals(checkResult)) {
				entry.set("resultexplain", warningResultExplain);
				entry.set("resultexplain_tag", warningResultExplain);
			}
		}
	}

	private String getResultExplain(DynamicObject checkItem, String checkResult) {
		String checkNumber = checkItem.getString("number");
		return ResultExplainEnum.getExplain(checkNumber, checkResult);
	}
}
