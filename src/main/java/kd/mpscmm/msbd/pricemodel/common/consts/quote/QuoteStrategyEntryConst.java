/*
 * Field paths of a quote strategy's scheme-order entry. The quotescheme.* paths read properties of
 * the referenced scheme; the rest are the row's own precondition, price-source precondition and
 * termination fields.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

import java.util.Arrays;
import java.util.List;

/**
 * 取价策略方案排序分录（entryentity）字段
 */
public class QuoteStrategyEntryConst {

	public static List<String> getSelectorList() {
		return Arrays.asList("entryentity.id", "entryentity.quotescheme", "entryentity.quotescheme.quoteentity",
				"entryentity.quotescheme.isnewmode", "entryentity.quotescheme.pricesourceentity",
				"entryentity.preconditionjson_tag", "entryentity.qu_precondition", "entryentity.qu_preconditiondesc",
				"entryentity.pricesourceprecon_tag", "entryentity.pricesourceprecondesc",
				"entryentity.terminationsign");
	}
}
