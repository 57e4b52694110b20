/*
 * Header field list for loading a quote scheme, returned as a new fixed-size list on every call.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

import java.util.Arrays;
import java.util.List;

/**
 * 取价方案（plat_quotescheme）表头字段
 */
public class QuoteSchemeConst {

	public static List<String> getSelectorList() {
		return Arrays.asList("id", "number", "name", "quoteentity", "pricesourceentity", "isnewmode", "use", "status",
				"enable", "createtime");
	}
}
