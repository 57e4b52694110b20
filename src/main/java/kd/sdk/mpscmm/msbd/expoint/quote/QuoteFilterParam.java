/*
 * Carries the filters and context of one price lookup to an extension. The price position, quote
 * scheme and calc strategy are fixed at construction. The pre-filter, its description and the
 * source filter have setters so an extension can replace them.
 */
package kd.sdk.mpscmm.msbd.expoint.quote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 取价过滤扩展参数：扩展插件可替换取价单据的前置过滤与价格来源过滤
 */
public class QuoteFilterParam {

	private String pricePosition;

	private QFilter quotePreFilter;

	private QFilter sourceFilter;

	/**
	 * The constructor does not set this, so it stays null until setQuotePreFilterDesc is called.
	 */
	private String quotePreFilterDesc;

	private DynamicObject quoteScheme;

	private DynamicObject calcStrategy;

	public QuoteFilterParam(String pricePosition, QFilter quotePreFilter, QFilter sourceFilter, DynamicObject quoteScheme,
			DynamicObject calcStrategy) {
		this.pricePosition = pricePosition;
		this.quotePreFilter = quotePreFilter;
		this.sourceFilter = sourceFilter;
		this.quoteScheme = quoteScheme;
		this.calcStrategy = calcStrategy;
	}

	public String getPricePosition() {
		return pricePosition;
	}

	public QFilter getQuotePreFilter() {
		return quotePreFilter;
	}

	/**
	 * Overwrites the whole pre-filter; null is stored as given.
	 */
	public void setQuotePreFilter(QFilter quotePreFilter) {
		this.quotePreFilter = quotePreFilter;
	}

	public QFilter getSourceFilter() {
		return sourceFilter;
	}

	public void setSourceFilter(QFilter sourceFilter) {
		this.sourceFilter = sourceFilter;
	}

	public String getQuotePreFilterDesc() {
		return quotePreFilterDesc;
	}

	public void setQuotePreFilterDesc(String quotePreFilterDesc) {
		this.quotePreFilterDesc = quotePreFilterDesc;
	}

	public DynamicObject getQuoteScheme() {
		return quoteScheme;
	}

	public DynamicObject getCalcStrategy() {
		return calcStrategy;
	}
}
