/*
 * Carries state between the calculation steps of one calculation strategy. Everything except
 * resultSet is fixed at construction. resultSet starts null and is replaced through setResultSet,
 * so a step that reads it before any step has set it gets null.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;

/**
 * 一个计算策略执行中各计算步骤间传递的状态：待取价行、上一步的结果集与调用方参数
 */
public class QuotePolicyParam {

	private DataSet quoteDataSet;

	private DataSet resultSet;

	private Long quoteOrgID;

	private PriceEntityKeyInfo qccInfo;

	private String entityType;

	private Map<String, Object> otherParam;

	public QuotePolicyParam(DataSet quoteDataSet, Long quoteOrgID, PriceEntityKeyInfo qccInfo, String entityType,
			Map<String, Object> otherParam) {
		this.quoteDataSet = quoteDataSet;
		this.quoteOrgID = quoteOrgID;
		this.qccInfo = qccInfo;
		this.entityType = entityType;
		// Stores the caller's map itself, so changes made through getOtherParam are visible to the
		// caller; PriceProcessHelper.simpleCalc passes in a copy it made.
		this.otherParam = otherParam;
	}

	public DataSet getQuoteDataSet() {
		return quoteDataSet;
	}

	public DataSet getResultSet() {
		return resultSet;
	}

	public void setResultSet(DataSet resultSet) {
		this.resultSet = resultSet;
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
