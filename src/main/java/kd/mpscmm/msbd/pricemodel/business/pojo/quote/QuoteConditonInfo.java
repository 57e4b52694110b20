/*
 * Holds the filter expression for one condition of a price-fetching strategy. The constructor
 * seeds it with PriceConst.EXP_EQ or EXP_NE, generateQuoteConditonInfo may replace it with a
 * script built from a condition row, and getQs_preFilter returns whatever is current.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;

/**
 * 取价策略的一条取价条件：匹配时为恒真表达式，不匹配时为恒假表达式，有条件时为条件的过滤脚本
 */
public class QuoteConditonInfo {

	private String qs_preFilter;

	public QuoteConditonInfo(boolean matched) {
		this.qs_preFilter = matched ? PriceConst.EXP_EQ : PriceConst.EXP_NE;
	}

	/**
	 * 由取价条件分录行的条件（conditionjson_tag）生成过滤脚本，条件为空时保持构造时的表达式
	 */
	public void generateQuoteConditonInfo(DynamicObject conditionRow, String billType) {
		FilterBuilder builder = PriceHelper.convertFullStringToQFilter(conditionRow.getString("conditionjson_tag"), billType);
		if (builder != null) {
			// Only the builder's first script is used; an empty script keeps the seeded expression
			// instead of leaving a blank filter.
			String script = builder.buildFilterScript()[0];
			if (StringUtils.isNotEmpty(script)) {
				this.qs_preFilter = script;
			}
		}
	}

	public String getQs_preFilter() {
		return qs_preFilter;
	}
}
