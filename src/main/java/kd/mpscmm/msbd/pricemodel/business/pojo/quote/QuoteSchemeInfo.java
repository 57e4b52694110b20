/*
 * Turns one price-fetching scheme record and its strategy row into the field lists used to build
 * and match the price dataset. The dimension, alias and source-dimension lists grow together, so
 * index i in each refers to the same condition; the result lists are kept in step the same way.
 * Field names pass through the strategy row's mappings, and pre-condition fields are added as
 * dimensions with no source counterpart. Calling generateSchemeInfo again on the same instance
 * appends to the lists rather than replacing them.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;

/**
 * 取价策略中的一个取价方案：取价条件字段（维度）、取价结果字段与对应的价格来源结果字段
 */
public class QuoteSchemeInfo extends QuoteProcessInfo {

	/**
	 * 取价单据上的取价条件字段
	 */
	private List<String> quoteDimensions = new ArrayList<>();

	private List<String> quoteDimensionsAlias = new ArrayList<>();

	/**
	 * 价格来源上的取价结果字段，与 quoteResults 一一对应
	 */
	private List<String> quoteSourceResult = new ArrayList<>();

	/**
	 * 价格来源上的取价条件字段，与 quoteDimensions 一一对应
	 */
	private List<String> quoteSourceDimensions = new ArrayList<>();

	/**
	 * 价格来源上的排序字段（排序分录 sortentity 的 sortsign），按行序；候选价格来源行按它们升序排列
	 */
	private List<String> sortFields = new ArrayList<>();

	/**
	 * 价格来源上作为方案组价格的结果字段（结果行勾选了方案组价格），无则为空
	 */
	private String groupPriceSourceField;

	/**
	 * 取价前置条件在取价数据集上的表达式（条件字段为其别名），无条件时为空
	 */
	private String preFilterExpr;

	/**
	 * 由方案及其在策略中的一行生成；维度方式的字段经映射转为取价单据与价格来源的字段
	 */
	public QuoteSchemeInfo generateSchemeInfo(DynamicObject quoteScheme, QuoteStrategySeqInfo seqInfo) {
		this.use = quoteScheme.getString("use");
		this.quoteSrcType = QuoteOtherHelper.getPriceSourceEntity(quoteScheme);
		super.generateProcessInfo(quoteScheme, seqInfo);
		Map<String, String> quoteMapping = seqInfo.getQuoteFieldMapping();
		Map<String, String> sourceMapping = seqInfo.getSourceFieldMapping();
		for (DynamicObject row : quoteScheme.getDynamicObjectCollection("entryentity")) {
			// With a mapping, a field missing from it maps to null and the row is skipped; without
			// a mapping the field is used as written.
			String quoteSign = mapField(row.getString("quotesign"), quoteMapping);
			if (StringUtils.isNotEmpty(quoteSign)) {
				quoteDimensions.add(quoteSign);
				quoteDimensionsAlias.add(PriceHelper.getLeftName(quoteSign));
				// The source dimension is added even when its mapping gives null, so the three
				// lists keep the same length.
				quoteSourceDimensions.add(mapField(row.getString("sourcesign"), sourceMapping));
			}
		}
		for (DynamicObject row : quoteScheme.getDynamicObjectCollection("entryresult")) {
			String quoteSign = mapField(row.getString("quotesignr"), quoteMapping);
			if (StringUtils.isNotEmpty(quoteSign)) {
				quoteResults.add(quoteSign);
				quoteResultsAlias.add(PriceHelper.getLeftName(quoteSign));
				quoteSourceResult.add(mapField(row.getString("sourcesignr"), sourceMapping));
			}
			// Checked on every result row, including rows skipped above; when several rows are
			// flagged, the last one wins.
			if (row.getBoolean("schemegroupprice")) {
				groupPriceSourceField = mapField(row.getString("sourcesignr"), sourceMapping);
			}
		}
		for (DynamicObject row : quoteScheme.getDynamicObjectCollection("sortentity")) {
			// Sort fields name price-source fields, so they go through the source mapping.
			String sortSign = mapField(row.getString("sortsign"), sourceMapping);
			if (StringUtils.isNotEmpty(sortSign)) {
				sortFields.add(sortSign);
			}
		}
		// terminationSignInit names a bill field, so it goes through the quote mapping; a mapping
		// that lacks it leaves terminationSignX null.
		this.terminationSignX = mapField(terminationSignInit, quoteMapping);
		// A blank pre-condition, or one with no filter rows, gives null and skips this block.
		FilterBuilder preBuilder = PriceHelper.convertFullStringToQFilter(seqInfo.getPreCondition(), quoteType);
		if (preBuilder != null) {
			// 前置条件的字段也由取价行提供
			CRCondition condition = SerializationUtils.fromJsonString(seqInfo.getPreCondition(), CRCondition.class);
			// getFilterCondition is not null here, because a builder comes back only when the
			// condition has filter rows.
			for (SimpleFilterRow row : condition.getFilterCondition().getFilterRow()) {
				// Pre-condition field names are used as given, without the quote mapping, and a
				// name already present as a dimension is not added again.
				if (!quoteDimensions.contains(row.getFieldName())) {
					quoteDimensions.add(row.getFieldName());
					quoteDimensionsAlias.add(PriceHelper.getLeftName(row.getFieldName()));
					// null keeps quoteSourceDimensions aligned by index with the other two lists.
					quoteSourceDimensions.add(null);
				}
			}
			// The script's bill fields are replaced by their dataset aliases, checked against the
			// metadata of quoteType.
			preFilterExpr = PriceHelper.dataTypeAdapte(preBuilder.buildFilterScript()[0],
					EntityMetadataCache.getDataEntityType(quoteType));
		}
		return this;
	}

	private static String mapField(String field, Map<String, String> mapping) {
		// A null mapping means fields are used as written; an empty field is returned unchanged in
		// either case.
		if (mapping == null || StringUtils.isEmpty(field)) {
			return field;
		}
		return mapping.get(field);
	}

	public List<String> getQuoteDimensions() {
		return quoteDimensions;
	}

	public List<String> getQuoteDimensionsAlias() {
		return quoteDimensionsAlias;
	}

	public List<String> getQuoteSourceResult() {
		return quoteSourceResult;
	}

	public List<String> getQuoteSourceDimensions() {
		return quoteSourceDimensions;
	}

	public String getPreFilterExpr() {
		return preFilterExpr;
	}

	public List<String> getSortFields() {
		return sortFields;
	}

	public String getGroupPriceSourceField() {
		return groupPriceSourceField;
	}
}
