/*
 * Collects the price-fetching schemes of one strategy and merges their field lists. applyScheme
 * adds schemes in call order. The merge methods walk them in that order and append into a list the
 * caller passes, so fields from several collections can share one list.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一个取价策略在一个价格位置上的取价方案，按策略中的顺序排列
 */
public class QuoteSchemeColl {

	private DynamicObject quoteStratege;

	private List<QuoteSchemeInfo> quoteSchemeInfos = new ArrayList<>(16);

	public QuoteSchemeColl(DynamicObject quoteStratege) {
		this.quoteStratege = quoteStratege;
	}

	public void applyScheme(DynamicObject scheme, QuoteStrategySeqInfo seqInfo) {
		// Each call builds a new QuoteSchemeInfo, so applying the same scheme twice gives two
		// entries.
		quoteSchemeInfos.add(new QuoteSchemeInfo().generateSchemeInfo(scheme, seqInfo));
	}

	/**
	 * 把各方案的取价条件字段不重复地加入 dimensionSet，并返回它
	 */
	public List<String> mergeDimension(List<String> dimensionSet) {
		for (QuoteSchemeInfo info : quoteSchemeInfos) {
			for (String dimension : info.getQuoteDimensions()) {
				// A field keeps the position where it first appears: schemes with [a, b] and [b,
				// c] give [a, b, c].
				if (!dimensionSet.contains(dimension)) {
					dimensionSet.add(dimension);
				}
			}
		}
		return dimensionSet;
	}

	/**
	 * 与 mergeDimension 同序加入条件字段的别名
	 */
	public List<String> mergeAlias(List<String> alias) {
		for (QuoteSchemeInfo info : quoteSchemeInfos) {
			for (String dimensionAlias : info.getQuoteDimensionsAlias()) {
				// Aliases are de-duplicated on their own, so positions line up with mergeDimension
				// only while each field maps to a distinct alias.
				if (!alias.contains(dimensionAlias)) {
					alias.add(dimensionAlias);
				}
			}
		}
		return alias;
	}

	/**
	 * 加入各方案的取价结果字段
	 */
	public void mergeQuoteResult(List<String> results) {
		for (QuoteSchemeInfo info : quoteSchemeInfos) {
			for (String result : info.getQuoteResults()) {
				if (!results.contains(result)) {
					results.add(result);
				}
			}
		}
	}

	/**
	 * 加入各方案的取到价格终止字段
	 */
	public void mergeTerminateSign(List<String> terminateSigns) {
		for (QuoteSchemeInfo info : quoteSchemeInfos) {
			// Unlike the other merges there is no duplicate check, so the list gets one entry per
			// scheme, null ones included.
			terminateSigns.add(info.getTerminationSignX());
		}
	}

	public List<QuoteSchemeInfo> getQuoteSchemeInfos() {
		return quoteSchemeInfos;
	}

	public DynamicObject getQuoteStratege() {
		return quoteStratege;
	}
}
