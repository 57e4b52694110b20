/*
 * Collects the calculation strategies of one quote strategy at one price position, kept in the
 * order applyStratege is called. Each call builds a QuoteCalcInfo, stores its pre-condition as a
 * data-set filter expression, and gathers the pre-condition fields. load then fills each scheme
 * group whose price source is a scheme with the active schemes of that group. It only walks infos
 * already added, so applyStratege calls must come first. The merge methods add what these
 * strategies need to lists supplied by the caller.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategySeqInfo;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.MulPriceEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

/**
 * 一个取价策略在一个价格位置上的计算策略，按策略中的顺序排列
 */
public class QuoteCalcColl {

	/**
	 * Shared by every QuoteCalcInfo built here.
	 */
	private DynamicObject quoteStratege;

	private List<QuoteCalcInfo> quoteCalcInfos = new ArrayList<>(16);

	/**
	 * Keyed by QuoteCalcInfo. An info whose pre-condition yields no filter has no entry, so
	 * getPreFilterExpr returns null for it.
	 */
	private Map<QuoteCalcInfo, String> preFilterExprs = new HashMap<>();

	/**
	 * Distinct pre-condition field names in first-seen order. They are merged into the dimension
	 * and alias lists so the quote rows carry them.
	 */
	private List<String> preConditionFields = new ArrayList<>();

	public QuoteCalcColl(DynamicObject quoteStratege) {
		this.quoteStratege = quoteStratege;
	}

	public List<QuoteCalcInfo> getQuoteCalcInfos() {
		return quoteCalcInfos;
	}

	public void applyStratege(DynamicObject calStrategy, QuoteStrategySeqInfo seqInfo) {
		QuoteCalcInfo calcInfo = new QuoteCalcInfo().generateStrategeInfo(calStrategy, seqInfo, quoteStratege);
		quoteCalcInfos.add(calcInfo);
		// A null builder means there is no usable pre-condition; nothing is parsed and no
		// expression is stored.
		FilterBuilder preBuilder = PriceHelper.convertFullStringToQFilter(seqInfo.getPreCondition(), seqInfo.getOrigialQuoteType());
		if (preBuilder != null) {
			// 前置条件的字段也由取价行提供
			CRCondition condition = SerializationUtils.fromJsonString(seqInfo.getPreCondition(), CRCondition.class);
			for (SimpleFilterRow row : condition.getFilterCondition().getFilterRow()) {
				// The contains check keeps each field listed once across all strategies.
				if (!preConditionFields.contains(row.getFieldName())) {
					preConditionFields.add(row.getFieldName());
				}
			}
			// Only the first built script is kept, adapted to the quoting entity's data types so
			// it can later run as a DataSet filter in passPreCondition.
			preFilterExprs.put(calcInfo, PriceHelper.dataTypeAdapte(preBuilder.buildFilterScript()[0],
					EntityMetadataCache.getDataEntityType(seqInfo.getOrigialQuoteType())));
		}
	}

	/**
	 * 计算策略的前置条件在取价数据集上的表达式，无条件时为空
	 */
	public String getPreFilterExpr(QuoteCalcInfo calcInfo) {
		return preFilterExprs.get(calcInfo);
	}

	/**
	 * 为价格来源是取价方案的方案组加载组内有效的取价方案
	 */
	public void load() {
		// A group is picked when its price source is a scheme and its multi-price mode is not
		// manual. A calc info with no picked group is skipped without a query.
		for (QuoteCalcInfo calcInfo : quoteCalcInfos) {
			Set<Long> groupPKs = new HashSet<>();
			for (QuoteSchemeGroupInfo groupInfo : calcInfo.getSchemeGroupInfos()) {
				if (PriceSourceEnum.SCHEME.getValue().equals(groupInfo.getPriceSource())
						&& !MulPriceEnum.MANUAL.getValue().equals(groupInfo.getMulPrice())) {
					groupPKs.add(groupInfo.getId());
				}
			}
			if (groupPKs.isEmpty()) {
				continue;
			}
			// One query per calc info covers all its picked groups. A group missing from the
			// result gets no schemes.
			Map<Object, DynamicObject> groupMap = QuoteHelper.getActiveGroupInfo(groupPKs);
			for (QuoteSchemeGroupInfo groupInfo : calcInfo.getSchemeGroupInfos()) {
				DynamicObject group = groupPKs.contains(groupInfo.getId()) ? groupMap.get(groupInfo.getId()) : null;
				if (group == null) {
					continue;
				}
				DynamicObjectCollection entry = group.getDynamicObjectCollection("entry");
				List<Long> schemePKs = new ArrayList<>(entry.size());
				for (DynamicObject row : entry) {
					// Entry rows without a scheme are dropped, so schemePKs holds only referenced
					// scheme ids, in entry order.
					if (row.getDynamicObject("quotescheme") != null) {
						schemePKs.add(row.getDynamicObject("quotescheme").getLong("id"));
					}
				}
				Map<Object, DynamicObject> schemeMap = schemePKs.isEmpty() ? new HashMap<>()
						: QuoteHelper.getActiveSchemeInfo(schemePKs, true);
				// Sequence numbers follow the position in schemePKs, so an inactive scheme leaves
				// a gap. With schemes A, B and C, where B is inactive, A gets 1 and C gets 3.
				for (int i = 0; i < schemePKs.size(); i++) {
					DynamicObject scheme = schemeMap.get(schemePKs.get(i));
					if (scheme == null) {
						continue;
					}
					// The group's quote field sign becomes the termination field. No pre-condition
					// or source condition applies to schemes loaded here.
					QuoteStrategySeqInfo seqInfo = new QuoteStrategySeqInfo(i + 1, groupInfo.getQuoteFieldSign(), null, null,
							null, null);
					seqInfo.setOrigialQuoteType(calcInfo.getQuoteType());
					seqInfo.setPricePosition(calcInfo.getPricePosition());
					// In dimension mode, both the quoting bill and the scheme's price source
					// entity need field mappings. They are built in one call and then split by
					// entity, once per scheme.
					if (QuoteHelper.isDimensionMode(scheme)) {
						String sourceType = scheme.getDynamicObject("pricesourceentity").getString("id");
						Set<String> mustMappingBills = new HashSet<>();
						mustMappingBills.add(calcInfo.getQuoteType());
						mustMappingBills.add(sourceType);
						Map<String, Map<String, String>> billMapping = QuoteHelper.buildBillMapping(mustMappingBills);
						seqInfo.setQuoteFieldMapping(billMapping.get(calcInfo.getQuoteType()));
						seqInfo.setSourceFieldMapping(billMapping.get(sourceType));
					}
					groupInfo.applyScheme(scheme, seqInfo);
				}
			}
		}
	}

	/**
	 * 加入各方案组的取价条件字段与取价字段，以及各计算策略前置条件的字段
	 */
	public List<String> mergeDimension(List<String> dimensionSet) {
		// Groups add their own fields first, then each pre-condition field not yet present. The
		// list passed in is changed in place and returned.
		quoteCalcInfos.forEach(info -> info.getSchemeGroupInfos().forEach(group -> group.mergeDimension(dimensionSet)));
		preConditionFields.forEach(field -> {
			if (!dimensionSet.contains(field)) {
				dimensionSet.add(field);
			}
		});
		return dimensionSet;
	}

	public List<String> mergeAlias(List<String> alias) {
		quoteCalcInfos.forEach(info -> info.getSchemeGroupInfos().forEach(group -> group.mergeAlias(alias)));
		preConditionFields.forEach(field -> {
			// Aliases are the left names of the pre-condition fields, each added once.
			if (!alias.contains(PriceHelper.getLeftName(field))) {
				alias.add(PriceHelper.getLeftName(field));
			}
		});
		return alias;
	}

	/**
	 * 加入各计算策略公式的取价单据字段
	 */
	public void mergeQuoteResult(List<String> results) {
		for (QuoteCalcInfo info : quoteCalcInfos) {
			for (String result : info.getQuoteResults()) {
				if (!results.contains(result)) {
					results.add(result);
				}
			}
		}
	}

	public void mergeTerminateSign(List<String> terminateSigns) {
		// Unlike the other merges, this one has no duplicate check. It adds one entry per calc
		// info in order, so values can repeat.
		quoteCalcInfos.forEach(info -> terminateSigns.add(info.getTerminationSignX()));
	}
}
