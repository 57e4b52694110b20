/*
 * Field paths of a quote scheme's result-mapping entry. They pair each quote-side sign and name
 * with its source-side sign and name.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

import java.util.Arrays;
import java.util.List;

/**
 * 取价方案取价结果映射分录（entryresult）字段
 */
public class QuoteSchemeREntryConst {

	public static List<String> getSelectorList() {
		return Arrays.asList("entryresult.id", "entryresult.quotesignr", "entryresult.sourcesignr",
				"entryresult.quotesignnamer", "entryresult.sourcesignnamer", "entryresult.schemegroupprice");
	}
}
