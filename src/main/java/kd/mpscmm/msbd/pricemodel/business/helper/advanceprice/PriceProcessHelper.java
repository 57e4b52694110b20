/*
 * Works on a saved pricing process record. getPriceFormat builds a display format from a
 * currency's price precision. simpleCalc loads the process, fetches the strategy collection for
 * its organization and bill type limited to the stored quote strategy, and finds the stored
 * calculation strategy in it. It then builds the price dataset for that one bill, narrowed to the
 * stored entry for entry-level prices, runs the scheme-group step, and collects the prices of
 * groups marked CANT_MANUAL.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.advanceprice;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcScheGrpStep;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.MulPriceEnum;

/**
 * 定价过程助手
 */
public class PriceProcessHelper {

	/**
	 * 价格的显示格式：币别的单价精度（priceprecision），无币别或未设精度时4位小数
	 */
	public static DecimalFormat getPriceFormat(DynamicObject currency) {
		// A null currency or a precision of zero or less falls back to 4. Example: precision 2
		// gives the pattern 0.00, so 3.456 shows as 3.46.
		int precision = currency == null || currency.getInt("priceprecision") <= 0 ? 4 : currency.getInt("priceprecision");
		StringBuilder pattern = new StringBuilder("0.");
		for (int i = 0; i < precision; i++) {
			pattern.append('0');
		}
		return new DecimalFormat(pattern.toString());
	}

	/**
	 * 按定价过程重新取其计算策略中手工不可改的方案组的价格：
	 * 结果为 success、msg，以及 单据内码[$$分录内码]$$方案组编码 → 价格
	 */
	public static Map<String, Object> simpleCalc(Long pricingProcessId, Map<String, Object> otherParam) {
		Map<String, Object> result = new HashMap<>(16);
		try {
			DynamicObject process = BusinessDataServiceHelper.loadSingle(pricingProcessId, QuoteLogProxy.PRICINGPROCESS);
			String type = String.valueOf(process.get("quoteentity_id"));
			Long orgId = process.getLong("org_id");
			Long strategyId = process.getLong("quotestrategy_id");
			Long calStrategyId = process.getLong("calstrategy_id");
			// The caller's map is copied so the appoint_strategy entry does not leak back into
			// otherParam; a null otherParam throws NullPointerException here, which is not caught
			// below.
			Map<String, Object> param = new HashMap<>(otherParam);
			param.put("appoint_strategy", strategyId);
			QuoteStrategeColl coll = QuoteHelper.fetchQuoteSchemeFromST(orgId, type, param);
			QuoteCalcColl calcColl = coll.getCalcCollMapping().get(strategyId);
			QuoteCalcInfo calcInfo = null;
			// A strategy with no calculation collection is treated as empty, so it ends in the
			// unavailable-strategy error rather than a NullPointerException.
			for (QuoteCalcInfo info : calcColl == null ? new java.util.ArrayList<QuoteCalcInfo>() : calcColl.getQuoteCalcInfos()) {
				// The text of the calculation info id before SPLIT is compared with the stored
				// calculation strategy id; the loop does not stop, so if several match, the last
				// one wins.
				if (calStrategyId.equals(Long.valueOf(info.getId().split(PriceConst.SPLIT)[0]))) {
					calcInfo = info;
				}
			}
			if (calcInfo == null) {
				throw new KDBizException(ResManager.loadKDString("定价过程的计算策略已不可用。", "PriceProcessHelper_0", "mpscmm-msbd-pricemodel"));
			}
			// The bill is loaded by billid, using the process's quote entity as the entity type.
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(process.getLong("billid"), type);
			PriceEntityKeyInfo qccInfo = QuoteHelper.getQuoteCommonConst(type, coll);
			kd.bos.algo.DataSet quoteDataSet = QuoteHelper.buildQuoteDataSet(new DynamicObject[] { bill }, type, coll, qccInfo);
			// For entry-level prices only rows whose entry-id alias equals the stored entryid
			// remain; a head-level process keeps every row of the bill.
			if (FetchPriceHelper.isEntryPosition(coll.getPricePosition()) && qccInfo.getLEFTIDFIELDS().size() > 1) {
				quoteDataSet = quoteDataSet.filter(qccInfo.getLEFTIDFIELDS().get(1) + "=" + process.getLong("entryid"));
			}
			QuotePolicyParam policyParam = new QuotePolicyParam(quoteDataSet, orgId, qccInfo, type, param);
			// try-with-resources closes the log proxy even when the step throws, and
			// setCancle(true) is applied before the step runs.
			try (QuoteLogProxy logProxy = new QuoteLogProxy(false, orgId, type, qccInfo, coll, calcInfo.getQuoteStratege())) {
				logProxy.setCancle(true);
				// The step leaves its prices in calcInfo.getAddResult(), which the loop below
				// reads.
				new CalcScheGrpStep().excute(policyParam, calcInfo, logProxy);
			}
			for (QuoteSchemeGroupInfo group : calcInfo.getSchemeGroupInfos()) {
				if (!MulPriceEnum.CANT_MANUAL.getValue().equals(group.getMulPrice())) {
					continue;
				}
				// Keys end with RESULT_SPLIT and the group number, e.g. bill 100, entry 17 and
				// group G1 give 100, RESULT_SPLIT, 17, RESULT_SPLIT, G1 joined, so the suffix test
				// picks that group's prices for every row.
				String suffix = PriceConst.RESULT_SPLIT + group.getNumber();
				calcInfo.getAddResult().forEach((key, value) -> {
					if (key.endsWith(suffix)) {
						result.put(key, value);
					}
				});
			}
			result.put("success", Boolean.TRUE);
		} catch (KDBizException e) {
			result.put("success", Boolean.FALSE);
			result.put("msg", e.getMessage());
		}
		return result;
	}
}
