/*
 * Field paths of a quote strategy's calculation entry. They include the quote entity, read through
 * each row's referenced calculation strategy.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

import java.util.Arrays;
import java.util.List;

/**
 * 取价策略计算排序分录（calentry）字段
 */
public class QuoteStrategyCalEntryConst {

	public static List<String> getSelectorList() {
		return Arrays.asList("calentry.id", "calentry.calstrategy", "calentry.calstrategy.quoteentity",
				"calentry.quotetermsign", "calentry.calprecondition_tag", "calentry.calpreconditiondesc");
	}
}
