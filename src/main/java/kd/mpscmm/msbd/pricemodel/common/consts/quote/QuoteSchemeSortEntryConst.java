/*
 * Field paths of a quote scheme's sort entry, returned as a new fixed-size list on every call.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

import java.util.Arrays;
import java.util.List;

/**
 * 取价方案排序分录（sortentity）字段
 */
public class QuoteSchemeSortEntryConst {

	public static List<String> getSelectorList() {
		return Arrays.asList("sortentity.id", "sortentity.sortsign", "sortentity.sortsignname");
	}
}
