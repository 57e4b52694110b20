/*
 * Consumer that turns each caption-and-value array into a ComboItem and appends it to the list
 * given at construction.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * 动态下拉项：把 {标题, 值} 数组逐个转为下拉项，加入给定列表
 */
public class DynamicEnum implements Consumer<String[]> {

	private final List<ComboItem> items;

	public DynamicEnum(List<ComboItem> items) {
		this.items = items;
	}

	@Override
	public void accept(String[] captionAndValue) {
		// Index 0 is the caption and index 1 the value. An array shorter than two throws
		// ArrayIndexOutOfBoundsException.
		items.add(new ComboItem(new LocaleString(captionAndValue[0]), captionAndValue[1]));
	}
}
