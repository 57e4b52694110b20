/*
 * Field paths of a quote scheme's condition-mapping entry. Each path is prefixed with entryentity
 * so it loads through the parent scheme.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

import java.util.Arrays;
import java.util.List;

/**
 * 取价方案取价条件映射分录（entryentity）字段
 */
public class QuoteSchemeEntryConst {

	public static List<String> getSelectorList() {
		return Arrays.asList("entryentity.id", "entryentity.quotesign", "entryentity.sourcesign",
				"entryentity.quotesignname", "entryentity.sourcesignname", "entryentity.matchflag");
	}
}
