/*
 * Prices one scheme group, taken from otherParam under SCHEMEGROUP. The group's schemes run in
 * order on rows with no group result yet. Each priced row's value goes into the group's
 * groupResult by row key, and into the returned map under the row key plus the group number. The
 * source type and id behind each price are collected per row key and stored in otherParam as
 * KEYRELATIONGROUP after all schemes have run.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;

/**
 * 方案组取价：按组内取价方案的顺序为每行取方案组价格（结果行勾选了方案组价格的来源字段，无则第一个结果字段），
 * 取到后不再用后面的方案。结果写入方案组的 groupResult（按行键），价格来源写入 KEYRELATIONGROUP
 */
public class QuoteSchemeGroupEngine extends QuoteEngine {

	public QuoteSchemeGroupEngine(QuoteLogProxy logProxy) {
		super(logProxy);
	}

	@Override
	public Map<String, Object> startQuote(QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege,
			QuoteParam param) {
		QuoteSchemeGroupInfo group = (QuoteSchemeGroupInfo) param.getOtherParam().get("SCHEMEGROUP");
		PriceEntityKeyInfo qccInfo = param.getQccInfo();
		List<Row> rows = readRows(param.getQuoteDataSet());
		Map<String, Object> priceMap = new HashMap<>();
		Map<String, List<String>> keyRelation = new HashMap<>();
		for (QuoteSchemeInfo scheme : group.getQuoteSchemeInfos()) {
			List<Row> openRows = new ArrayList<>();
			for (Row row : rows) {
				// groupResult is read again for each scheme, so a row priced by an earlier scheme,
				// or one already holding a result before this call, is skipped.
				if (group.getGroupResult().get(PriceHelper.generateRowKey(qccInfo, row)) == null) {
					openRows.add(row);
				}
			}
			Map<String, Map<String, Object>> matched = matchScheme(scheme, openRows, qccInfo);
			// Uses the group price source field when set, otherwise the first source result. With
			// neither, no row gets a price from this scheme.
			String priceField = scheme.getGroupPriceSourceField() != null ? scheme.getGroupPriceSourceField()
					: (scheme.getQuoteSourceResult().isEmpty() ? null : scheme.getQuoteSourceResult().get(0));
			matched.forEach((rowKey, source) -> {
				Object price = priceField == null ? null : source.get(priceField);
				// A match with a null price leaves the row open for the next scheme.
				if (price != null) {
					group.getGroupResult().put(rowKey, price);
					priceMap.put(rowKey + PriceConst.RESULT_SPLIT + group.getNumber(), price);
					keyRelation.computeIfAbsent(rowKey, k -> new ArrayList<>())
							.add(scheme.getQuoteSrcType() + PriceConst.RESULT_SPLIT + source.get(SRC_ID));
				}
			});
			logShoot(openRows, matched, scheme.getQuoteSrcType(), qccInfo);
		}
		// Replaces any earlier KEYRELATIONGROUP in otherParam.
		param.getOtherParam().put("KEYRELATIONGROUP", keyRelation);
		return priceMap;
	}
}
