/*
 * Input bundle for a price fetch. The dataset, organization, key info and entity type are set once
 * in the constructor and have no setters, while otherParam is changed in place through its getter.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;

/**
 * 取价引擎的输入：待取价行、取价组织、取价单据的关键字段与调用方参数
 */
public class QuoteParam {

	private DataSet quoteDataSet;

	private Long quoteOrgID;

	private PriceEntityKeyInfo qccInfo;

	private String entityType;

	/**
	 * Never null. Unlike QuotePolicyParam, which stores the caller's map, this one starts empty
	 * and belongs to this object.
	 */
	private Map<String, Object> otherParam = new HashMap<>();

	public QuoteParam(DataSet quoteDataSet, Long quoteOrgID, PriceEntityKeyInfo qccInfo, String entityType) {
		this.quoteDataSet = quoteDataSet;
		this.quoteOrgID = quoteOrgID;
		this.qccInfo = qccInfo;
		this.entityType = entityType;
	}

	public DataSet getQuoteDataSet() {
		return quoteDataSet;
	}

	public Long getQuoteOrgID() {
		return quoteOrgID;
	}

	public PriceEntityKeyInfo getQccInfo() {
		return qccInfo;
	}

	public String getEntityType() {
		return entityType;
	}

	public Map<String, Object> getOtherParam() {
		return otherParam;
	}
}
