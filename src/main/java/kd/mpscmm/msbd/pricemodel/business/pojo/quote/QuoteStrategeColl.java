/*
 * Groups the condition infos, scheme collection and calculation collection for each strategy key
 * of one bill type and price position. The maps keep insertion order, so merged field lists hold
 * all scheme collections first and then all calculation collections. Further price positions form
 * a forward chain through afterStrategeColl.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;

/**
 * 一个取价组织在一个价格位置上的全部取价策略：各策略的取价条件、取价方案和计算策略；
 * 多个价格位置时按 before/after 链在一起
 */
public class QuoteStrategeColl {

	private String type;

	private String pricePosition;

	/**
	 * Keys are plain Object, so lookups must use the same key type as insertion;
	 * PriceProcessHelper reads calcCollMapping with a Long strategy id.
	 */
	private Map<Object, List<QuoteConditonInfo>> mapping = new LinkedHashMap<>();

	private Map<Object, QuoteSchemeColl> schemeCollMapping = new LinkedHashMap<>();

	private Map<Object, QuoteCalcColl> calcCollMapping = new LinkedHashMap<>();

	private List<DynamicObject> quoteStrateges = new ArrayList<>();

	private QuoteStrategeColl afterStrategeColl;

	public QuoteStrategeColl(String type) {
		// pricePosition stays null until setPricePosition is called.
		this.type = type;
	}

	public QuoteStrategeColl(String type, String pricePosition) {
		this.type = type;
		this.pricePosition = pricePosition;
	}

	public Map<Object, List<QuoteConditonInfo>> getMapping() {
		return mapping;
	}

	public Map<Object, QuoteSchemeColl> getSchemeCollMapping() {
		return schemeCollMapping;
	}

	public Map<Object, QuoteCalcColl> getCalcCollMapping() {
		return calcCollMapping;
	}

	public List<DynamicObject> getQuoteStrateges() {
		return quoteStrateges;
	}

	/**
	 * 全部方案与计算策略的取价条件字段，每次返回新的列表
	 */
	public List<String> mergeDimension() {
		List<String> dimensions = new ArrayList<>();
		schemeCollMapping.values().forEach(coll -> coll.mergeDimension(dimensions));
		// Calculation collections append into the same list after all scheme collections.
		calcCollMapping.values().forEach(coll -> coll.mergeDimension(dimensions));
		return dimensions;
	}

	/**
	 * 与 mergeDimension 同序的别名，每次返回新的列表
	 */
	public List<String> mergeAlias() {
		List<String> alias = new ArrayList<>();
		schemeCollMapping.values().forEach(coll -> coll.mergeAlias(alias));
		calcCollMapping.values().forEach(coll -> coll.mergeAlias(alias));
		return alias;
	}

	/**
	 * Unlike the other merges this one fills the caller's list and returns nothing.
	 */
	public void mergeQuoteResult(List<String> results) {
		schemeCollMapping.values().forEach(coll -> coll.mergeQuoteResult(results));
		calcCollMapping.values().forEach(coll -> coll.mergeQuoteResult(results));
	}

	public List<String> mergeTerminateSign() {
		List<String> terminateSigns = new ArrayList<>();
		schemeCollMapping.values().forEach(coll -> coll.mergeTerminateSign(terminateSigns));
		calcCollMapping.values().forEach(coll -> coll.mergeTerminateSign(terminateSigns));
		return terminateSigns;
	}

	public String getPricePosition() {
		return pricePosition;
	}

	public void setPricePosition(String pricePosition) {
		this.pricePosition = pricePosition;
	}

	/**
	 * 挂到前一个价格位置之后：前一个的 after 指向本集合
	 */
	public void setBeforeStrategeColl(QuoteStrategeColl beforeStrategeColl) {
		// Only the forward link is stored: this collection keeps no reference back, several
		// earlier collections may all point here, and a null argument throws NullPointerException.
		beforeStrategeColl.afterStrategeColl = this;
	}

	public QuoteStrategeColl getAfterStrategeColl() {
		return afterStrategeColl;
	}
}
