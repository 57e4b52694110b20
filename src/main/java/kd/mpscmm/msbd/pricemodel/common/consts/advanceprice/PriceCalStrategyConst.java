/*
 * Supplies the field lists used to load a calculation strategy: header fields, factor-entry fields
 * and formula-entry fields. Each call builds a new fixed-size list with Arrays.asList, so callers
 * cannot add or remove items and must copy the list before extending it.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.advanceprice;

import java.util.Arrays;
import java.util.List;

/**
 * 计算策略（msbd_calculationstrategy）加载字段
 */
public class PriceCalStrategyConst extends PriceCalCommonConst {

	/**
	 * 表头字段
	 */
	public static List<String> getSelectorList() {
		return Arrays.asList("id", "number", "name", QUOTEENTITY, "status", "enable");
	}

	/**
	 * 计算因子分录（factor）字段，含取价方案组的属性
	 */
	public static List<String> getGroupSelectorList() {
		// The factor.quoteschemegroup.* paths read properties of the scheme group that each factor
		// row references, next to the row's own id and required flag.
		return Arrays.asList("factor.id", "factor.quoteschemegroup", "factor.quoteschemegroup.number",
				"factor.quoteschemegroup.name", "factor.quoteschemegroup.status", "factor.quoteschemegroup.enable",
				"factor.quoteschemegroup.mulprice", "factor.quoteschemegroup.pricesource",
				"factor.quoteschemegroup.quotesign", "factor.required");
	}

	/**
	 * 计算公式分录（calformula）字段
	 */
	public static List<String> getFormulaSelectorList() {
		return Arrays.asList("calformula.id", "calformula.formula", "calformula.quotesign", "calformula.processfactor",
				"calformula.formulades", "calformula.quotesignname", "calformula.formuladescription");
	}
}
