/*
 * Base type for one calculation step. Each subclass implements excute, which gets the policy
 * parameters, the calculation info and the log proxy of the running quote.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc;

import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

/**
 * 计算策略的一个计算步骤
 */
public abstract class CalcStep {

	public abstract void excute(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo, QuoteLogProxy logProxy);
}
