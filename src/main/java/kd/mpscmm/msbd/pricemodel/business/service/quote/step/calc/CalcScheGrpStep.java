/*
 * Prices each scheme group whose price source is SCHEME and that has at least one scheme, then
 * merges the results into the calculation info. Each group gets its own one-strategy
 * QuoteStrategeColl and QuoteParam, and is priced by a QuoteSchemeGroupEngine under a group-level
 * inner log proxy. Prices and key relations from all groups are gathered in local maps and written
 * out only after the loop ends, so a failing group leaves addResult and the KEYRELATION entry
 * unchanged.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.QuoteEngine;
import kd.mpscmm.msbd.pricemodel.business.service.quote.QuoteSchemeGroupEngine;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteInnerLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

/**
 * 方案组取价逻辑
 * 
 */
public class CalcScheGrpStep extends CalcStep {
	private static final Log logger = LogFactory.getLog(CalcScheGrpStep.class);

	/**
	 * Groups are handled in list order, and on a clash of price keys the later group wins: if
	 * group A gives {k1=p1} and group B gives {k1=p2}, addResult gets k1=p2.
	 */
	@Override
	public void excute(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo, QuoteLogProxy logProxy) {
		Map<String, Object> priceAllMap = new HashMap<>();
		// Per key, the lists from all groups are appended, so A {x=[a]} plus B {x=[b,a]} gives
		// x=[a,b,a], with duplicates kept.
		Map<String, List<String>> keyRelatition = new HashMap<>();
		quoteCalcInfo.getSchemeGroupInfos().forEach(quoteSchemeGroupInfo -> {
			// 如果方案组记录是没有设置适用的方案，则跳过
			if (!PriceSourceEnum.SCHEME.getValue().equals(quoteSchemeGroupInfo.getPriceSource())
					|| quoteSchemeGroupInfo.getQuoteSchemeInfos().size() == 0) {
				return;
			}
			//方案组规则取价
			DynamicObject quoteStratege = quoteSchemeGroupInfo.getQuoteStratege();
			QuoteStrategeColl quoteStrategeColl = new QuoteStrategeColl(quoteCalcInfo.getQuoteType());
			// Registers the group under the strategy's primary key; the collection holds only this
			// one strategy.
			quoteStrategeColl.getSchemeCollMapping().put(quoteStratege.getPkValue(), quoteSchemeGroupInfo);
			quoteStrategeColl.getQuoteStrateges().add(quoteStratege);
			quoteStrategeColl.setPricePosition(quoteCalcInfo.getPricePosition());

			//构建取价参数
			PriceEntityKeyInfo qccInfo = QuoteHelper.getQuoteCommonConst(quoteCalcInfo.getQuoteType(), quoteStrategeColl);
			QuoteParam param = new QuoteParam(quotePolicyParam.getQuoteDataSet().copy(), quotePolicyParam.getQuoteOrgID(), qccInfo,
					quoteCalcInfo.getQuoteType());
			// The caller's parameters are copied first, so the SCHEMEGROUP marker set next
			// overrides any entry of the same name.
			param.getOtherParam().putAll(quotePolicyParam.getOtherParam());
			param.getOtherParam().put("SCHEMEGROUP", quoteSchemeGroupInfo); // 标识为方案组取价,给日志用的

			// 准备日志代理对象
			try (QuoteInnerLogProxy innerLogProxy = new QuoteInnerLogProxy(logProxy.isOpen(), logProxy.getQuoteOrgID(),
					quotePolicyParam.getEntityType(), qccInfo, quoteStrategeColl, quoteStratege);) {
				// Try-with-resources closes the inner proxy even when pricing throws.
				innerLogProxy.initLogInfo(quoteCalcInfo, quoteSchemeGroupInfo, logProxy.isAuto());
			try {
				// 执行取价
				QuoteEngine engine = new QuoteSchemeGroupEngine(innerLogProxy);
				Map<String, Object> priceMap = engine.startQuote(quoteStrategeColl, quoteStratege, param);
				priceAllMap.putAll(priceMap);
			} 
			catch(KDBizException e) {
				// Either kind of failure marks the outer log proxy cancelled and rethrows, which
				// stops the loop over the remaining groups.
				logProxy.setCancle(true);
				throw e;
			}
			catch (Exception e) {
				logProxy.setCancle(true);
				throw e;
			}
			}

			//取出方案组的keyRelatition
			if(param.getOtherParam().get("KEYRELATIONGROUP") != null) {
				// KEYRELATIONGROUP is read back after pricing; because the caller's parameters
				// were copied in, an entry with that name from the caller would also be merged.
				Map<String, List<String>> keyRelatition4Group = (Map<String, List<String>>) param.getOtherParam().get("KEYRELATIONGROUP");
				keyRelatition4Group.forEach((k,v)->{
					List<String> keyRelatitionList = keyRelatition.computeIfAbsent(k, s -> new ArrayList<>());
					keyRelatitionList.addAll(v);
				});
			}
		});
		//放入参数
		quotePolicyParam.getOtherParam().put("KEYRELATION", keyRelatition);
		quoteCalcInfo.getAddResult().putAll(priceAllMap);
	}
}
