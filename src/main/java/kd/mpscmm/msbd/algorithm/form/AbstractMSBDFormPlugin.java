/*
 * Base class for form plugins with shorthands over getControl and getModel. It can register one F7
 * listener on several base-data fields, read field values, and replace combo items.
 */
package kd.mpscmm.msbd.algorithm.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单插件公共基类：监听注册和取值、下拉项设置的简写
 */
public abstract class AbstractMSBDFormPlugin extends AbstractFormPlugin {

	/**
	 * 给基础资料字段注册F7选择前监听
	 */
	protected void addF7Listener(BeforeF7SelectListener listener, String... keys) {
		for (String key : keys) {
			// Each key must name a base-data field, since the control is cast to BasedataEdit.
			BasedataEdit edit = getControl(key);
			edit.addBeforeF7SelectListener(listener);
		}
	}

	protected Object getValue(String key) {
		return getModel().getValue(key);
	}

	/**
	 * @return 字段值的字符串形式，无值时为null
	 */
	protected String getStrValue(String key) {
		Object value = getValue(key);
		// Any non-null value is turned into text by String.valueOf; only a missing value gives
		// null.
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * 以值 - 显示名重设下拉字段的可选项
	 */
	protected void setComboValues(String comboKey, Map<String, LocaleString> comboValues) {
		List<ComboItem> items = new ArrayList<>(comboValues.size());
		for (Map.Entry<String, LocaleString> comboValue : comboValues.entrySet()) {
			// Caption comes first and the value (the map key) second. Item order follows the map's
			// iteration order, so a LinkedHashMap keeps a chosen order.
			items.add(new ComboItem(comboValue.getValue(), comboValue.getKey()));
		}
		ComboEdit comboEdit = getControl(comboKey);
		// Replaces the combo's current items as a whole.
		comboEdit.setComboItems(items);
	}
}
