/*
 * Holds one row of a quote strategy's ordering: its sequence number, the field whose filled value
 * stops further pricing, and the pre-condition and price-source condition with their descriptions.
 * The six constructor values never change. The quote type, price position and both field mappings
 * are set afterwards and stay null until their setters run.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.Map;

/**
 * 取价策略的一行（方案排序或计算排序）：序号、取到价格终止字段、前置条件与价格来源条件
 */
public class QuoteStrategySeqInfo {

	/**
	 * 1-based position. When QuoteCalcColl.load builds a row, it uses the scheme's index in its
	 * group plus one.
	 */
	private int seq;

	/**
	 * Quote field whose non-null value marks a row as finished. QuoteCalcColl.load passes the
	 * group's quote field sign here.
	 */
	private String terminationSign;

	/**
	 * Serialized CRCondition JSON. QuoteCalcColl.applyStratege turns it into a filter and collects
	 * its field names. Rows built by load leave it null.
	 */
	private String preCondition;

	private String preConditionDesc;

	private String sourceCondition;

	private String sourceConditionDesc;

	/**
	 * Entity type of the quoting bill. It is used to build the pre-condition filter and to adapt
	 * that filter to the entity's data types.
	 */
	private String origialQuoteType;

	private String pricePosition;

	/**
	 * 维度方式下价格模型字段到取价单据字段的映射
	 */
	private Map<String, String> quoteFieldMapping;

	/**
	 * 维度方式下价格模型字段到价格来源字段的映射
	 */
	private Map<String, String> sourceFieldMapping;

	public QuoteStrategySeqInfo(int seq, String terminationSign, String preCondition, String preConditionDesc,
			String sourceCondition, String sourceConditionDesc) {
		this.seq = seq;
		this.terminationSign = terminationSign;
		this.preCondition = preCondition;
		this.preConditionDesc = preConditionDesc;
		this.sourceCondition = sourceCondition;
		this.sourceConditionDesc = sourceConditionDesc;
	}

	public int getSeq() {
		return seq;
	}

	public String getTerminationSign() {
		return terminationSign;
	}

	public String getPreCondition() {
		return preCondition;
	}

	public String getPreConditionDesc() {
		return preConditionDesc;
	}

	public String getSourceCondition() {
		return sourceCondition;
	}

	public String getSourceConditionDesc() {
		return sourceConditionDesc;
	}

	public String getOrigialQuoteType() {
		return origialQuoteType;
	}

	public void setOrigialQuoteType(String origialQuoteType) {
		this.origialQuoteType = origialQuoteType;
	}

	public String getPricePosition() {
		return pricePosition;
	}

	public void setPricePosition(String pricePosition) {
		this.pricePosition = pricePosition;
	}

	public Map<String, String> getQuoteFieldMapping() {
		return quoteFieldMapping;
	}

	public void setQuoteFieldMapping(Map<String, String> quoteFieldMapping) {
		this.quoteFieldMapping = quoteFieldMapping;
	}

	public Map<String, String> getSourceFieldMapping() {
		return sourceFieldMapping;
	}

	public void setSourceFieldMapping(Map<String, String> sourceFieldMapping) {
		this.sourceFieldMapping = sourceFieldMapping;
	}
}
