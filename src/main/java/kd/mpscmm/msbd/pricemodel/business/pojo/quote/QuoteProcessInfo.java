/*
 * Holds one step of a pricing quote strategy: its name, number, priority and the parsed filters
 * that decide when the step applies and where its source data is looked up. A subclass calls
 * generateProcessInfo with the strategy record and one sequence entry, and that method copies the
 * text fields, builds the id and converts the precondition and source condition strings into
 * QFilters that the getters expose. quoteSrcType is passed to the source condition conversion, but
 * this class never assigns it, so its value there comes from a subclass or stays null.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;

public abstract class QuoteProcessInfo {

	/**
	 * 策略名称
	 */
	protected String name ;
	/**
	 * 策略编码
	 */
	protected String number ;
	/**
	 * 优先级
	 */
	protected int seq ;
	/**
	 * 取价结构下的定位
	 */
	private String pricePosition;
	
	protected List<String> quoteResults = new ArrayList<String>();
	
	protected List<String> quoteResultsAlias = new ArrayList<String>();
	
	protected String id;
	/**
	 * 使用范围
	 */
	protected String use;
	/**
	 * 前置条件
	 */
	protected String quotePreConditon;
	/**
	 * 前置条件-描述
	 */
	protected String quotePreConditonDesc;
	/**
	 * 前置条件-QFilters
	 */
	protected List<QFilter> quotePreFilters = new ArrayList<QFilter>();
	/**
	 * 终止标志
	 */
	protected String terminationSignInit;
	/**
	 * 终止标志
	 */
	protected String terminationSignX;
	
	/**
	 * Starts as the match-all "1=1" filter, so when no precondition is parsed the step matches
	 * every row; each instance gets its own filter object.
	 */
	protected QFilter quotePreFilter = QFilter.of("1=1");
	
	protected String quoteType;
	
	protected String quoteSrcConditon;
	
	protected QFilter quoteSrcFilter = QFilter.of("1=1");
	
	protected String quoteSrcFilterDes;
	
	protected String quoteSrcType;

	/**
	 * Calling this twice on one instance ANDs the new conditions onto the filters already built
	 * rather than starting from "1=1" again.
	 */
	protected QuoteProcessInfo generateProcessInfo(DynamicObject quoteInfo,QuoteStrategySeqInfo quoteStrategySeqInfo) {
		//前置条件
		this.quotePreConditon = quoteStrategySeqInfo.getPreCondition();
		this.quotePreConditonDesc = quoteStrategySeqInfo.getPreConditionDesc();
		// A null or empty termination sign is stored as "", so getTerminationSignInit returns a
		// non-null value once this has run.
		if (StringUtils.isNotEmpty(quoteStrategySeqInfo.getTerminationSign())) {
			this.terminationSignInit = quoteStrategySeqInfo.getTerminationSign();
		}else {
			this.terminationSignInit = "";
		}
		
		this.seq = quoteStrategySeqInfo.getSeq();
		// Combines the record's primary key with seq, so one strategy record yields a distinct id
		// for each of its sequence entries.
		this.id = QuoteOtherHelper.generateSchemeKey(quoteInfo.getPkValue(), this.seq);
		this.name = quoteInfo.getString("name");
		this.number = quoteInfo.getString("number");
		//上下文类型
		this.quoteType = quoteStrategySeqInfo.getOrigialQuoteType();
		// A null builder means nothing was parsed; the filter then stays "1=1" and the filter list
		// stays empty.
		FilterBuilder quotePreBuilder = PriceHelper.convertFullStringToQFilter(quotePreConditon, quoteType);
		if (quotePreBuilder != null) {
			this.quotePreFilter.and(quotePreBuilder.getQFilter());
			// Replaces the list instead of appending, so only the last parsed conditions are kept.
			quotePreFilters = quotePreBuilder.getQFilters();
		}
		//定位条件
		this.quoteSrcConditon = quoteStrategySeqInfo.getSourceCondition();
		this.quoteSrcFilterDes = quoteStrategySeqInfo.getSourceConditionDesc();
		// Parsed against quoteSrcType, not quoteType, unlike the precondition above.
		FilterBuilder quoteSrcBuilder = PriceHelper.convertFullStringToQFilter(quoteSrcConditon, quoteSrcType);
		if (quoteSrcBuilder != null) {
			this.quoteSrcFilter.and(quoteSrcBuilder.getQFilter());
		}
		setPricePosition(quoteStrategySeqInfo.getPricePosition());
		// Returns this so callers can chain.
		return this;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getUse() {
		return use;
	}

	public void setUse(String use) {
		this.use = use;
	}

	public String getQuotePreConditonDesc() {
		return quotePreConditonDesc;
	}

	public List<QFilter> getQuotePreFilters() {
		return quotePreFilters;
	}

	public String getTerminationSignInit() {
		return terminationSignInit;
	}

	public QFilter getQuotePreFilter() {
		return quotePreFilter;
	}

	public String getQuoteType() {
		return quoteType;
	}

	public QFilter getQuoteSrcFilter() {
		return quoteSrcFilter;
	}

	public String getQuoteSrcFilterDes() {
		return quoteSrcFilterDes;
	}

	public String getQuoteSrcType() {
		return quoteSrcType;
	}

	public void setQuoteSrcFilter(QFilter quoteSrcFilter) {
		this.quoteSrcFilter = quoteSrcFilter;
	}

	public List<String> getQuoteResults() {
		return quoteResults;
	}

	public List<String> getQuoteResultsAlias() {
		return quoteResultsAlias;
	}

	public String getTerminationSignX() {
		return terminationSignX;
	}

	/**
	 * Replaces the whole filter, discarding whatever generateProcessInfo built.
	 */
	public void setQuotePreFilter(QFilter quotePreFilter) {
		this.quotePreFilter = quotePreFilter;
	}

	public String getPricePosition() {
		return pricePosition;
	}

	public void setPricePosition(String pricePosition) {
		this.pricePosition = pricePosition;
	}
	
}
