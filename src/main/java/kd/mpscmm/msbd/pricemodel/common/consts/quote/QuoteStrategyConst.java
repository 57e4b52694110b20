/*
 * One combined field list for loading a quote strategy. Header fields come first, then
 * condition-entry fields prefixed with conditionentryentity, so one selector covers both levels.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

import java.util.Arrays;
import java.util.List;

/**
 * 取价策略（plat_quotestrategy）表头与取价条件分录（conditionentryentity）字段
 */
public class QuoteStrategyConst {

	public static List<String> getSelectorList() {
		return Arrays.asList("name", "isnewmode", "isopenlog", "createorg", "ctrlstrategy", "status", "enable",
				"conditionentryentity.id", "conditionentryentity.quotebill", "conditionentryentity.conditionjson_tag",
				"conditionentryentity.conditiondesc");
	}
}
