/*
 * Base class for quote engines: it holds the log proxy and helpers that subclasses combine in
 * startQuote. matchScheme filters rows by a scheme's pre-condition and queries the scheme's price
 * source once with the condition, result and sort fields. It then pairs each row with the first
 * source row whose condition values all match. passPreCondition runs a filter expression over an
 * in-memory copy of the rows, sameValue compares values across types, and logShoot records each
 * matched row through the log proxy.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

/**
 * 取价引擎：按取价策略为取价行取价。取价方案只为满足其前置条件的取价行取价，按取价条件字段把取价行与价格来源的行逐一对应，
 * 每行取第一条条件全部相等的价格来源行（价格来源行按方案的排序字段升序、再按内码排列）
 */
public abstract class QuoteEngine {

	/**
	 * Keys added to each matched value map: source id, source bill number and source entry
	 * sequence.
	 */
	protected static final String SRC_ID = "id";

	protected static final String SRC_NO = "quotesrcno";

	protected static final String SRC_SEQ = "quotesrcseq";

	protected final QuoteLogProxy logProxy;

	protected QuoteEngine(QuoteLogProxy logProxy) {
		this.logProxy = logProxy;
	}

	/**
	 * @return 取价结果
	 */
	public abstract Map<String, Object> startQuote(QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege,
			QuoteParam param);

	/**
	 * 数据集的全部行
	 */
	protected static List<Row> readRows(DataSet dataSet) {
		List<Row> rows = new ArrayList<>();
		// The data set is closed after reading and cannot be iterated again by the caller.
		try (DataSet read = dataSet) {
			for (Row row : read) {
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * 用一个取价方案为取价行取价：行键（PriceHelper.generateRowKey）到匹配的价格来源行（按来源字段取值，另有来源内码、单据编号与分录序号）
	 */
	protected Map<String, Map<String, Object>> matchScheme(QuoteSchemeInfo scheme, List<Row> rows,
			PriceEntityKeyInfo qccInfo) {
		// Keeps row order; each row key maps to one source row.
		Map<String, Map<String, Object>> matched = new LinkedHashMap<>();
		String srcType = scheme.getQuoteSrcType();
		// Rows failing the pre-condition never reach the query. With no rows left, or no source
		// type, an empty map is returned and nothing is queried.
		if (!rows.isEmpty() && StringUtils.isNotEmpty(scheme.getPreFilterExpr())) {
			rows = passPreCondition(rows, scheme.getPreFilterExpr(), qccInfo);
		}
		if (rows.isEmpty() || StringUtils.isEmpty(srcType)) {
			return matched;
		}
		Set<String> fields = new LinkedHashSet<>();
		fields.add(SRC_ID);
		MainEntityType srcMainType = EntityMetadataCache.getDataEntityType(srcType);
		// The bill number field is billno if the source has it, otherwise number. If it has
		// neither, SRC_NO stays null.
		String billNo = srcMainType.getAllFields().containsKey("billno") ? "billno"
				: (srcMainType.getAllFields().containsKey("number") ? "number" : null);
		if (billNo != null) {
			fields.add(billNo);
		}
		// Ends up as the entity of the last dimension or result field that belongs to an entry.
		// Its seq is queried for logging.
		String entryName = null;
		for (String field : scheme.getQuoteSourceDimensions()) {
			if (StringUtils.isNotEmpty(field)) {
				fields.add(field);
				entryName = entryOf(field, srcMainType, entryName);
			}
		}
		for (String field : scheme.getQuoteSourceResult()) {
			if (StringUtils.isNotEmpty(field)) {
				fields.add(field);
				entryName = entryOf(field, srcMainType, entryName);
			}
		}
		if (StringUtils.isNotEmpty(scheme.getGroupPriceSourceField())) {
			fields.add(scheme.getGroupPriceSourceField());
		}
		if (entryName != null) {
			fields.add(entryName + ".seq");
		}
		QFilter srcFilter = scheme.getQuoteSrcFilter();
		// 候选价格来源行按方案的排序字段（行序，升序）排列，再按内码
		List<String> orderBy = new ArrayList<>(scheme.getSortFields());
		// The id breaks ties, so rows with equal sort values come back in a fixed order.
		orderBy.add(SRC_ID);
		DynamicObjectCollection sources = QueryServiceHelper.query(srcType, String.join(",", fields),
				srcFilter == null ? null : new QFilter[] { srcFilter }, String.join(",", orderBy));
		List<String> dimensionAlias = scheme.getQuoteDimensionsAlias();
		List<String> sourceDimensions = scheme.getQuoteSourceDimensions();
		// Each row scans the sources in query order and stops at the first match, so the first
		// sorted source row wins. Work grows with rows times sources.
		for (Row row : rows) {
			for (DynamicObject source : sources) {
				boolean equal = true;
				// Alias and source dimension lists are parallel. An empty source field is skipped
				// and counts as equal, so a scheme with no condition fields matches the first
				// source row.
				for (int i = 0; i < dimensionAlias.size() && equal; i++) {
					String sourceField = sourceDimensions.get(i);
					if (StringUtils.isNotEmpty(sourceField)) {
						equal = sameValue(row.get(dimensionAlias.get(i)), source.get(sourceField));
					}
				}
				if (equal) {
					Map<String, Object> values = new LinkedHashMap<>();
					for (String field : fields) {
						values.put(field, source.get(field));
					}
					// The number and sequence are stored next to the queried fields for logShoot.
					values.put(SRC_NO, billNo == null ? null : source.getString(billNo));
					values.put(SRC_SEQ, entryName == null ? null : source.get(entryName + ".seq"));
					// Rows with the same key share one entry, and the last one written wins.
					matched.put(PriceHelper.generateRowKey(qccInfo, row), values);
					break;
				}
			}
		}
		return matched;
	}

	/**
	 * 满足前置条件的取价行
	 */
	protected static List<Row> passPreCondition(List<Row> rows, String preFilterExpr, PriceEntityKeyInfo qccInfo) {
		// Needs a non-empty list, because the meta comes from the first row.
		RowMeta rowMeta = rows.get(0).getRowMeta();
		List<Object[]> values = new ArrayList<>(rows.size());
		for (Row row : rows) {
			Object[] value = new Object[rowMeta.getFieldCount()];
			for (int i = 0; i < value.length; i++) {
				value[i] = row.get(i);
			}
			values.add(value);
		}
		Set<String> passKeys = new LinkedHashSet<>();
		// The filter runs on a temporary data set, and passing rows are recognised by key. The
		// original rows with those keys are returned in input order, so rows sharing a key all
		// pass if any one passes.
		try (DataSet passed = DataSetHelper.createDataSet(QuoteEngine.class.getName(), rowMeta, values).filter(preFilterExpr)) {
			for (Row row : passed) {
				passKeys.add(PriceHelper.generateRowKey(qccInfo, row));
			}
		}
		List<Row> passRows = new ArrayList<>(passKeys.size());
		for (Row row : rows) {
			if (passKeys.contains(PriceHelper.generateRowKey(qccInfo, row))) {
				passRows.add(row);
			}
		}
		return passRows;
	}

	private static String entryOf(String field, MainEntityType mainType, String current) {
		String[] parts = field.split("\\.");
		// For field e.price, e is returned if the source type has an entity named e. A header
		// field keeps the current value.
		return parts.length > 1 && mainType.getAllEntities().containsKey(parts[0]) ? parts[0] : current;
	}

	/**
	 * 取价行与价格来源的值是否相等：数值按大小，基础资料按内码，其他按文本
	 */
	protected static boolean sameValue(Object quoteValue, Object sourceValue) {
		// Objects compare by primary key. Two nulls are equal; a single null is not.
		quoteValue = quoteValue instanceof DynamicObject ? ((DynamicObject) quoteValue).getPkValue() : quoteValue;
		sourceValue = sourceValue instanceof DynamicObject ? ((DynamicObject) sourceValue).getPkValue() : sourceValue;
		if (quoteValue == null || sourceValue == null) {
			return quoteValue == sourceValue;
		}
		if (quoteValue instanceof Number && sourceValue instanceof Number) {
			// Numbers compare by BigDecimal value, so an Integer 1 matches a BigDecimal 1.00.
			return new BigDecimal(quoteValue.toString()).compareTo(new BigDecimal(sourceValue.toString())) == 0;
		}
		// Mixed types compare by text, so 1 matches "1" but 1.00 does not.
		return quoteValue.toString().equals(sourceValue.toString());
	}

	/**
	 * 取到价格的行记日志
	 */
	protected void logShoot(List<Row> rows, Map<String, Map<String, Object>> matched, String srcType,
			PriceEntityKeyInfo qccInfo) {
		List<String> keys = qccInfo.getLEFTIDFIELDS();
		for (Row row : rows) {
			Map<String, Object> source = matched.get(PriceHelper.generateRowKey(qccInfo, row));
			if (source == null) {
				continue;
			}
			// The third id field, when present, is the row's sequence and is converted to Integer
			// through its text. The first id field is the bill id, and the second, if any, is the
			// entry id.
			Object seq = keys.size() > 2 ? row.get(keys.get(2)) : null;
			Object srcSeq = source.get(SRC_SEQ);
			logProxy.logShoot(row.getLong(keys.get(0)), keys.size() > 1 ? row.getLong(keys.get(1)) : null,
					seq == null ? null : Integer.valueOf(seq.toString()), srcType, (String) source.get(SRC_NO),
					srcSeq == null ? null : Integer.valueOf(srcSeq.toString()));
		}
	}
}
