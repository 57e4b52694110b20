/*
 * Prices the quote data set's rows for one quote strategy. It returns a map of result keys to
 * values, plus the price position. Rows are read into memory once. The strategy's schemes run
 * first in order, then its calculation strategies, and each step sees only rows not yet
 * terminated. A row is terminated once a step fills its termination field, and the shared
 * terminated set hides it from every later step. Each calculation strategy runs three steps on a
 * fresh data set and then reads its result set.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcProcessStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcScheGrpResultStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcScheGrpStep;
import kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc.CalcStep;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceResultKeyConst;

/**
 * 取价策略的取价：先按策略中的顺序用取价方案，再按顺序用计算策略（方案组取价 → 方案组结果 → 计算公式），
 * 各只为满足其前置条件的行；
 * 一行在某一步取到了“取到价格终止”字段的值，后面的方案与计算策略不再为它取价。
 * 结果键：取价位置在分录上时分录字段为 单据内码$$分录内码$$分录序号$$字段，表头字段为 单据内码$$字段；
 * 另有 priceposition 为本次的价格位置
 */
public class QuoteAdvanceEngine extends QuoteEngine {

	public QuoteAdvanceEngine(QuoteLogProxy logProxy) {
		super(logProxy);
	}

	@Override
	public Map<String, Object> startQuote(QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege,
			QuoteParam param) {
		PriceEntityKeyInfo qccInfo = param.getQccInfo();
		// The row meta is taken before readRows, which closes the data set.
		RowMeta rowMeta = param.getQuoteDataSet().getRowMeta();
		// Rows are kept in memory and reused by every scheme and calculation step.
		List<Row> rows = readRows(param.getQuoteDataSet());
		Map<String, Object> priceMap = new HashMap<>();
		priceMap.put(PriceResultKeyConst.PRICEPOSITION, quoteStrategeColl.getPricePosition());
		// Row keys of rows that already got their termination field, shared by the scheme and
		// calculation phases.
		Set<String> terminated = new HashSet<>();

		QuoteSchemeColl schemeColl = quoteStrategeColl.getSchemeCollMapping().get(quoteStratege.getPkValue());
		if (schemeColl != null) {
			for (QuoteSchemeInfo scheme : schemeColl.getQuoteSchemeInfos()) {
				// Recomputed per scheme, so rows terminated by an earlier scheme are skipped.
				List<Row> openRows = openRows(rows, terminated, qccInfo);
				Map<String, Map<String, Object>> matched = matchScheme(scheme, openRows, qccInfo);
				for (Row row : openRows) {
					String rowKey = PriceHelper.generateRowKey(qccInfo, row);
					Map<String, Object> source = matched.get(rowKey);
					if (source == null) {
						continue;
					}
					// Quote results and source results are parallel lists: the i-th source field
					// fills the i-th quote field. A null value is not written, so an earlier value
					// under that key stays.
					for (int i = 0; i < scheme.getQuoteResults().size(); i++) {
						Object value = source.get(scheme.getQuoteSourceResult().get(i));
						if (value != null) {
							priceMap.put(resultKey(qccInfo, row, scheme.getQuoteResults().get(i)), value);
						}
					}
					// The row stops only if the termination field is among the quote results and
					// its source value is non-null. If it is not a quote result, indexOf gives -1
					// and the row stays open.
					int terminate = scheme.getQuoteResults().indexOf(scheme.getTerminationSignX());
					if (terminate >= 0 && source.get(scheme.getQuoteSourceResult().get(terminate)) != null) {
						terminated.add(rowKey);
					}
				}
				logShoot(openRows, matched, scheme.getQuoteSrcType(), qccInfo);
			}
		}

		QuoteCalcColl calcColl = quoteStrategeColl.getCalcCollMapping().get(quoteStratege.getPkValue());
		if (calcColl != null) {
			for (QuoteCalcInfo calcInfo : calcColl.getQuoteCalcInfos()) {
				List<Row> openRows = openRows(rows, terminated, qccInfo);
				// The pre-condition is applied only when rows remain and an expression exists.
				// passPreCondition needs a non-empty list because it reads the first row's meta.
				if (!openRows.isEmpty() && StringUtils.isNotEmpty(calcColl.getPreFilterExpr(calcInfo))) {
					openRows = passPreCondition(openRows, calcColl.getPreFilterExpr(calcInfo), qccInfo);
				}
				if (openRows.isEmpty()) {
					continue;
				}
				List<Object[]> values = new ArrayList<>(openRows.size());
				for (Row row : openRows) {
					// Open rows passing the pre-condition are copied field by field into a new
					// data set with the same meta. The steps therefore see only those rows.
					Object[] value = new Object[rowMeta.getFieldCount()];
					for (int i = 0; i < value.length; i++) {
						value[i] = row.get(i);
					}
					values.add(value);
				}
				DataSet calcDataSet = DataSetHelper.createDataSet(getClass().getName(), rowMeta, values);
				QuotePolicyParam policyParam = new QuotePolicyParam(calcDataSet, param.getQuoteOrgID(), qccInfo,
						param.getEntityType(), param.getOtherParam());
				// The order is fixed: scheme group pricing, then group results, then the formula
				// process. All three work on policyParam, whose result set is read afterwards.
				for (CalcStep step : new CalcStep[] { new CalcScheGrpStep(), new CalcScheGrpResultStep(), new CalcProcessStep() }) {
					step.excute(policyParam, calcInfo, logProxy);
				}
				// Result rows are read by alias, so the termination field is looked up by its left
				// name.
				String terminateAlias = PriceHelper.getLeftName(calcInfo.getTerminationSignX());
				try (DataSet resultSet = policyParam.getResultSet()) {
					for (Row row : resultSet) {
						for (int i = 0; i < calcInfo.getQuoteResults().size(); i++) {
							Object value = row.get(calcInfo.getQuoteResultsAlias().get(i));
							if (value != null) {
								priceMap.put(resultKey(qccInfo, row, calcInfo.getQuoteResults().get(i)), value);
							}
						}
						// Any non-null value in the termination column ends the row, even if that
						// field is not among the quote results.
						if (row.get(terminateAlias) != null) {
							terminated.add(PriceHelper.generateRowKey(qccInfo, row));
						}
					}
				}
			}
		}
		return priceMap;
	}

	/**
	 * Keeps input order; a row is open when its key is not in the terminated set.
	 */
	private static List<Row> openRows(List<Row> rows, Set<String> terminated, PriceEntityKeyInfo qccInfo) {
		List<Row> openRows = new ArrayList<>(rows.size());
		for (Row row : rows) {
			if (!terminated.contains(PriceHelper.generateRowKey(qccInfo, row))) {
				openRows.add(row);
			}
		}
		return openRows;
	}

	/**
	 * 结果键：分录上的取价行的分录字段为 单据内码$$分录内码$$分录序号$$字段，其他为 单据内码$$字段
	 */
	private static String resultKey(PriceEntityKeyInfo qccInfo, Row row, String quoteField) {
		// The first id field always starts the key. Entry ids and the sequence are added only when
		// there are more than two id fields and the quote field splits into more than one segment;
		// the key then ends with the last segment. For example, with three id fields and a
		// two-segment quote field ending in price, the key is bill id, entry id, sequence and
		// price joined by the result separator. A one-segment field price gives bill id and price.
		List<String> keys = qccInfo.getLEFTIDFIELDS();
		String[] parts = quoteField.split(PriceConst.SPLIT_DONT);
		StringBuilder key = new StringBuilder(String.valueOf(row.get(keys.get(0))));
		if (keys.size() > 2 && parts.length > 1) {
			key.append(PriceConst.RESULT_SPLIT).append(row.get(keys.get(1))).append(PriceConst.RESULT_SPLIT)
					.append(row.get(keys.get(2)));
		}
		return key.append(PriceConst.RESULT_SPLIT).append(parts[parts.length - 1]).toString();
	}
}
