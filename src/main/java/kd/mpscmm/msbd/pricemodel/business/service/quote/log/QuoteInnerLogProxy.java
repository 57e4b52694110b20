/*
 * Logs scheme group pricing inside a calculation strategy. Through fillLog it adds the calculation
 * strategy and the scheme group to each log the base class builds. initLogInfo has to run before
 * logs are produced, or both fields stay null.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.common.consts.log.QuoteLogConst;

/**
 * 计算策略中一个方案组取价的日志：日志行带上计算策略与方案组
 */
public class QuoteInnerLogProxy extends QuoteLogProxy {

	private Long calStrategy;

	private Long quoteSchemeGroup;

	public QuoteInnerLogProxy(boolean open, Long quoteOrgID, String entityType, PriceEntityKeyInfo qccInfo,
			QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege) {
		super(open, quoteOrgID, entityType, qccInfo, quoteStrategeColl, quoteStratege);
	}

	public void initLogInfo(QuoteCalcInfo quoteCalcInfo, QuoteSchemeGroupInfo quoteSchemeGroupInfo, boolean auto) {
		// The calc info id is split on a double underscore and its first part parsed as a Long. A
		// non-numeric first part makes Long.valueOf throw NumberFormatException.
		this.calStrategy = Long.valueOf(quoteCalcInfo.getId().split("__")[0]);
		this.quoteSchemeGroup = quoteSchemeGroupInfo.getId();
		setAuto(auto);
	}

	@Override
	protected void fillLog(DynamicObject log) {
		// Replaces the base hook, which is empty.
		log.set(QuoteLogConst.CALSTRATEGY, calStrategy);
		log.set(QuoteLogConst.QUOTESCHEMEGROUP, quoteSchemeGroup);
	}
}
