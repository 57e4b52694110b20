/*
 * Assembles, for one bill type and pricing organisation, the audited and enabled quote strategies
 * with their condition matches, quote schemes and calculation strategies, grouped per price
 * position. It also supplies the query-field lists, data sets and metadata lookups the pricing run
 * uses afterwards. fetchQuoteSchemeFromST resolves the price position, either given explicitly or
 * through getDefaultPricePosition, which may store a default in its own transaction. It then loads
 * the strategies once and hands them to buildQuoteStrategeColl for each position.
 * buildQuoteStrategeColl relies on getActiveSchemeInfo, getActiveCalcstrategyInfo,
 * buildBillMapping and the positionPriceBy helpers to keep only schemes and calculations whose
 * result fields fall in that position. The resulting QuoteStrategeColl then feeds
 * getQuoteCommonConst, getHeaderAndEntryKeysWithFlag and the buildQuoteDataSet methods, which
 * split dimension fields into head and entry parts.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceSourceKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteConditonInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategySeqInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;
import kd.mpscmm.msbd.pricemodel.common.consts.advanceprice.PriceCalStrategyConst;
import kd.mpscmm.msbd.pricemodel.common.consts.advanceprice.PriceSchemeGroupConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteSchemeConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteSchemeEntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteSchemeREntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteSchemeSortEntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteStrategyCalEntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteStrategyConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteStrategyEntryConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.MulPriceEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

/**
 * 取价方案的准备信息，取价策略，以及获取取价组织的取价策略信息，加载相关的信息到coll；
 * 
 */
public class QuoteHelper {
	/**
	 * Used to log the resolved bill type and price position, and a failed insert of a default
	 * price position.
	 */
	private static final Log LOGGER = LogFactory.getLog(QuoteHelper.class);

	/**
	 * 对于指定取价组织，根据取价策略获取对应的取价方案和计算策略信息；
	 * 
	 * @return
	 */
	public static QuoteStrategeColl fetchQuoteSchemeFromST(Long orgID, String type,
			Map<String, Object> param) {

		// A null param is replaced by a local map, so the position written back below is then
		// invisible to the caller; a non-null map passed in is modified in place.
		if (param == null) {
			param = new HashMap<>();
		}

		// 处理升级的入口
		UpgradeQuoteSchemeHelper.updateQuoteStrategy();

		// Only a Long stored under appoint_strategy narrows the load to one strategy id; a value
		// of any other type is ignored without error.
		Long appoint_strategy_id = null;
		if (param.get("appoint_strategy") != null && param.get("appoint_strategy") instanceof Long) {
			appoint_strategy_id = (Long) param.get("appoint_strategy");
		}

		// Extra positions priced in the same call; being a set, duplicates in the comma list
		// collapse and iteration order is not the input order.
		Set<String> otherQuotePositions = new HashSet<>(1);
		Map<String, EntityType> entryTypeMap = EntityMetadataCache.getDataEntityType(type).getAllEntities();
		String pricePosition = "";// 本次取价字段所在的单据分录
		// 获取本次取价字段所在分录
		if (param.get("appoint_default_priceposition") instanceof String
				&& StringUtils.isNotEmpty((String) param.get("appoint_default_priceposition"))) {
			String defaultPricePosition = (String) param.get("appoint_default_priceposition");
			// An explicit position must be an entity key of the bill type or the literal
			// headposition, otherwise the call fails before any strategy is read.
			if (entryTypeMap.containsKey(defaultPricePosition) || "headposition".equals(defaultPricePosition)) {
				pricePosition = defaultPricePosition;
			} else {
				String message = String.format(ResManager.loadKDString("传递的默认价格位置标识%s不存在。", "QuoteHelper_9", "mpscmm-msbd-pricemodel", new Object[0]),
						defaultPricePosition);
				throw new KDBizException(message);
			}
		} else {
			// Without an explicit position the default is resolved, possibly stored, and written
			// back into param so later steps can see which position was used.
			pricePosition = getDefaultPricePosition(type, true);// 获取的是默认的价格位置
			param.put("appoint_default_priceposition", pricePosition);
		}

		LOGGER.info(new StringBuilder("quote type ==").append(type).append(" position ===").append(pricePosition).toString());

		if (param != null && param.get("appoint_other_priceposition") instanceof String
				&& StringUtils.isNotEmpty((String) param.get("appoint_other_priceposition"))) {
			String otherPricePositionStr = (String) param.get("appoint_other_priceposition");
			if (StringUtils.isNotEmpty(otherPricePositionStr)) {
				// Example: "billentry,headposition" with primary position billentry adds only
				// headposition; empty pieces such as the one after a trailing comma are skipped,
				// and an unknown key throws.
				String[] otherPricePositionStrs = otherPricePositionStr.split(",");
				for (String otherPricePosition : otherPricePositionStrs) {
					if (StringUtils.isNotEmpty(otherPricePosition)) {
						if (entryTypeMap.containsKey(otherPricePosition) || "headposition".equals(otherPricePosition)) {
							if (!otherPricePosition.equals(pricePosition)) {
								otherQuotePositions.add(otherPricePosition);
							}
						} else {
							String message = String
									.format(ResManager.loadKDString("传递的额外价格位置标识%s不存在。", "QuoteHelper_10", "mpscmm-msbd-pricemodel", new Object[0]), otherPricePosition);
							throw new KDBizException(message);
						}
					}
				}
			}
		}

		// Only audited and enabled strategies take part, whatever the organisation filter yields.
		QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
		QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());

		// A null or zero org id means no organisation filter, so every audited, enabled strategy
		// qualifies.
		QFilter orgIdFilter = QFilter.of("1=1");
		if (orgID != null && !orgID.equals(Long.valueOf("0"))) {
			orgIdFilter = BaseDataServiceHelper.getBaseDataFilter("plat_quotestrategy", orgID);// 按取价组织过滤取价策略
		}
		// A named strategy id is added on top of the organisation filter rather than replacing it.
		if (appoint_strategy_id != null) {
			orgIdFilter.and(new QFilter("id", "=", appoint_strategy_id));
		}

		// 把选项分录及子分录的属性进行查询
		StringBuilder selecties = new StringBuilder("id,number,").append(new StringBuilder(String.join(",", QuoteStrategyConst.getSelectorList())).append(",")
				.append(new StringBuilder(String.join(",", QuoteStrategyEntryConst.getSelectorList()))));

		// The selector spans strategy head fields, scheme entry fields and calculation entry
		// fields, which buildQuoteStrategeColl reads.
		selecties.append(',').append(String.join(",", QuoteStrategyCalEntryConst.getSelectorList()));

		// Sorted by number, so strategies and the schemes they contribute are processed in a
		// stable order.
		DynamicObject[] quoteStrategys = BusinessDataServiceHelper.load("plat_quotestrategy", selecties.toString(),
				new QFilter[] { orgIdFilter, statusFilter, enableFilter }, "number");

		// The primary position is built first; its failures (no strategy at all, nothing valid for
		// the position) abort the whole call before extra positions are tried.
		QuoteStrategeColl quoteStrategeColl = buildQuoteStrategeColl(type, quoteStrategys, pricePosition);
		// Each extra position gets its own collection built from the same loaded strategies and is
		// linked through setBeforeStrategeColl to the one built before it, starting from the
		// primary; the primary collection is what is returned.
		if (otherQuotePositions.size() > 0) {
			QuoteStrategeColl beforeNode = quoteStrategeColl;
			for (String otherQuotePosition : otherQuotePositions) {
				QuoteStrategeColl otherQuoteStrategeColl = buildQuoteStrategeColl(type, quoteStrategys, otherQuotePosition);
				otherQuoteStrategeColl.setBeforeStrategeColl(beforeNode);
				beforeNode = otherQuoteStrategeColl;
			}
		}

		return quoteStrategeColl;
	}

	/**
	 * Builds the collection for one price position in two passes over the strategies, first
	 * conditions and quote schemes, then calculation strategies. A strategy enters
	 * getQuoteStrateges only if it yields at least one scheme or calculation strategy for the
	 * position. An empty strategy array, or no yield for the position at all, throws a business
	 * exception.
	 */
	private static QuoteStrategeColl buildQuoteStrategeColl(String type, DynamicObject[] quoteStrategys, String pricePosition) {
		// Strategies by primary key, used at the end to turn the union of contributing keys back
		// into objects.
		Map<Object, DynamicObject> quoteStrategyMap = new HashMap<>(16);
		QuoteStrategeColl quoteStrategeColl = new QuoteStrategeColl(type, pricePosition);
		if (quoteStrategys.length != 0) {
			// 为了提高效率，把循环外面的变量提前产生，只循环内部加载
			List<DynamicObject> conditonMatch = new ArrayList<>(16);
			List<DynamicObject> quoteSchemes = new ArrayList<>(16);
			// quoteSeqInfoList holds one sequence info per scheme row matching bill type and
			// position, parallel to schemePKs; quoteSeqInfoCheckList is the subset whose scheme
			// survived the active load, parallel to quoteSchemes.
			List<QuoteStrategySeqInfo> quoteSeqInfoCheckList = new ArrayList<>(16);
			List<QuoteStrategySeqInfo> quoteSeqInfoList = new ArrayList<>(16);
			List<Long> schemePKs = new ArrayList<>(16);
			for (int t = 0; t < quoteStrategys.length; t++) {
				DynamicObject quoteStrategy = quoteStrategys[t];
				// New-mode strategies are dropped when conditions exist but none targets this bill
				// type, while old-mode ones stay with a failing condition marker.
				boolean isNewMode = quoteStrategy.getBoolean("isnewmode");
				quoteStrategyMap.put(quoteStrategy.getPkValue(), quoteStrategy);
				DynamicObjectCollection conditionEntry = quoteStrategy.getDynamicObjectCollection("conditionentryentity");
				// 判定该取价策略是否匹配；
				conditonMatch.clear();// 清理数据
				// No condition rows means the strategy applies unconditionally, recorded as a
				// single passing condition.
				if (conditionEntry.size() == 0) { // 如果没有条件，缺省情况
					QuoteConditonInfo quoteConditonInfo = new QuoteConditonInfo(true);
					List<QuoteConditonInfo> quoteConditonInfos = quoteStrategeColl.getMapping()
							.computeIfAbsent(quoteStrategy.getPkValue(), (key) -> new ArrayList<>());
					quoteConditonInfos.add(quoteConditonInfo);
				} else {
					// 获取方案内符合当前的取价条件
					for (int i = 0; i < conditionEntry.size(); i++) {
						DynamicObject condition = (DynamicObject) conditionEntry.get(i);
						// Only condition rows whose quote bill number equals the bill type count;
						// rows for other bills are ignored.
						String quoteBillType = condition.getDynamicObject("quotebill").getString("number");

						if (quoteBillType.equals(type)) {
							conditonMatch.add(condition);
						}
					}
					if (conditonMatch.size() > 0) {
						// 对取价条件进行条件处理
						conditonMatch.forEach((e) -> {
							// Each matching row becomes its own condition info, so one strategy
							// may carry several alternative conditions.
							QuoteConditonInfo quoteConditonInfo = new QuoteConditonInfo(true);
							quoteConditonInfo.generateQuoteConditonInfo(e, type);
							List<QuoteConditonInfo> quoteConditonInfos = quoteStrategeColl.getMapping()
									.computeIfAbsent(quoteStrategy.getPkValue(), (key) -> new ArrayList<>());
							quoteConditonInfos.add(quoteConditonInfo);
						});
					} else {
						// 新模式的策略条件不匹配时不参与取价
						if (isNewMode) {
							// continue skips only this strategy's scheme pass; the calculation
							// pass below iterates all loaded strategies again.
							quoteStrategyMap.remove(quoteStrategy.getPkValue());
							continue;
						} else {
							// An old-mode strategy with unmatched conditions keeps its schemes but
							// is marked with a false condition.
							QuoteConditonInfo quoteConditonInfo = new QuoteConditonInfo(false);
							List<QuoteConditonInfo> quoteConditonInfos = quoteStrategeColl.getMapping()
									.computeIfAbsent(quoteStrategy.getPkValue(), (key) -> new ArrayList<>());
							quoteConditonInfos.add(quoteConditonInfo);
						}
					}
				}

				// A fresh scheme collection per strategy; it is registered only if at least one
				// scheme survives below.
				QuoteSchemeColl quoteSchemeColl = new QuoteSchemeColl(quoteStrategy);
				// 获取策略内的方案；
				DynamicObjectCollection entrys = quoteStrategy.getDynamicObjectCollection("entryentity");
				schemePKs.clear();

				// 获取全部方案
				Map<Object, DynamicObject> preSchemeMap = new HashMap<>();
				// The first pass over scheme rows only collects candidate ids: schemes whose quote
				// entity is this bill type, or dimension-mode schemes that serve a bill through
				// field mapping.
				for (int i = 0; i < entrys.size(); i++) {
					// 获取取价方案的取价单据
					DynamicObject quoteScheme = ((DynamicObject) entrys.get(i)).getDynamicObject("quotescheme");
					// 维度获取所有的取价方案，范围字段决定在使用取价方案之前进行判定
					if (quoteScheme != null) {
						if (type.equals(quoteScheme.getDynamicObject("quoteentity").getPkValue()) || isDimensionMode(quoteScheme)) {
							schemePKs.add((Long) quoteScheme.getPkValue());
						}
					}
				}
				if (schemePKs.size() > 0) {
					// Loads only audited and enabled schemes; inactive ids simply have no entry in
					// the returned map.
					preSchemeMap = getActiveSchemeInfo(new ArrayList<>(schemePKs), true);
				}
				
				Map<String,Map<String,String>> quoteBillMapping = new HashMap<>();
				// The bill's own mapping is needed only when a dimension scheme is present,
				// because positionPriceByQuoteScheme must translate that scheme's result fields
				// into bill fields.
				if(hasDimensionScheme(preSchemeMap)) {
					//存在维度方案的时候才需要取单据的映射
					Set<String> mustMappingBills = new HashSet<>();
					mustMappingBills.add(type);
					quoteBillMapping = QuoteHelper.buildBillMapping(mustMappingBills);
				}
				
				// 获取单据内的相关信息
				schemePKs.clear();
				quoteSeqInfoList.clear();
				// The second pass keeps rows whose scheme result fields land in the requested
				// position; an inactive scheme gives null from the map, positionPriceByQuoteScheme
				// returns null and the row is dropped.
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject quoteScheme = ((DynamicObject) entrys.get(i)).getDynamicObject("quotescheme");
					// 维度获取所有的取价方案，范围字段决定在使用取价方案之前进行判定
					if (quoteScheme != null) {
						if (type.equals(quoteScheme.getDynamicObject("quoteentity").getPkValue()) || isDimensionMode(quoteScheme)) {
							// 匹配取价位置
							if (pricePosition.equals(positionPriceByQuoteScheme(type, preSchemeMap.get(quoteScheme.getPkValue()),quoteBillMapping.get(type)))) {
								// schemePKs and quoteSeqInfoList are appended together here, so
								// index s refers to the same row in both later.
								schemePKs.add((Long) quoteScheme.getPkValue());
								// 优先从标签获取
								String preCondition = ((DynamicObject) entrys.get(i)).getString("preconditionjson_tag");
								String preConditionOld = ((DynamicObject) entrys.get(i)).getString("qu_precondition");
								// 兼容老的机制
								if (StringUtils.isBlank(preCondition) && StringUtils.isNotBlank(preConditionOld)) {
									preCondition = preConditionOld;
								}
								String preConditionDesc = ((DynamicObject) entrys.get(i)).getString("qu_preconditiondesc");
								// 优先从标签获取
								String sourceCondition = ((DynamicObject) entrys.get(i)).getString("pricesourceprecon_tag");
								String sourceConditionDesc = ((DynamicObject) entrys.get(i)).getString("pricesourceprecondesc");
								// Sequence is the 1-based row number in the strategy's scheme
								// entry, e.g. the third row gives 3 no matter how many earlier
								// rows were skipped.
								quoteSeqInfoList.add(new QuoteStrategySeqInfo(i + 1, ((DynamicObject) entrys.get(i)).getString("terminationsign"),
										preCondition, preConditionDesc, sourceCondition, sourceConditionDesc));
							}
						}
					}
				}
				quoteSchemes.clear();
				quoteSeqInfoCheckList.clear();
				if (schemePKs.size() > 0) {
					//存在维度方案的时候才需要考虑
					Set<String> mustMappingBills = new HashSet<>();
					// Every dimension scheme loaded for the strategy, not only those matched to
					// this position, adds its price source entity, and the bill type is added once
					// any is present; buildBillMapping then throws if any of them lacks an enabled
					// mapping.
					preSchemeMap.forEach((k,v)->{
						if(isDimensionMode(v)) {
							mustMappingBills.add(v.getDynamicObject("pricesourceentity").getString("id"));
						}
					});
					// With no dimension scheme the set stays empty, so the final required-mapping
					// check in buildBillMapping has nothing to require.
					if(mustMappingBills.size() >0) {
						mustMappingBills.add(type);
					}
					// 关联对应单据的取价字段映射关系
					Map<String, Map<String, String>> billMapping = QuoteHelper.buildBillMapping(mustMappingBills);
					
					// Keeps ids and sequence infos aligned: a row survives only if its scheme is
					// in the active map, and the info at the same index moves with it.
					for (int s = 0; s < schemePKs.size(); s++) {
						Object pk = schemePKs.get(s);
						if (preSchemeMap.get(pk) != null) {// 不为空，有效的，则需要
							quoteSchemes.add(preSchemeMap.get(pk));
							quoteSeqInfoCheckList.add(quoteSeqInfoList.get(s));
						}
					}

					// 已按照顺序执行过滤机制
					if (quoteSchemes.size() > 0) {
						// 初始化有效方案信息
						for (int s = 0; s < quoteSchemes.size(); s++) {
							DynamicObject scheme = quoteSchemes.get(s);
							QuoteStrategySeqInfo seqInfo = quoteSeqInfoCheckList.get(s);
							// 维度方式需要设置取价单据和来源单据的字段映射
							if(isDimensionMode(scheme)){
							seqInfo.setQuoteFieldMapping(billMapping.get(type));
							seqInfo.setSourceFieldMapping(billMapping.get(scheme.getDynamicObject("pricesourceentity").getString("id")));
							}
							seqInfo.setOrigialQuoteType(type);
							seqInfo.setPricePosition(pricePosition);
							// Schemes are applied in strategy row order, each with its bill type
							// and position already set.
							quoteSchemeColl.applyScheme(scheme, seqInfo);
						}
						// Registered only when at least one scheme survived, which later decides
						// whether the strategy is listed.
						quoteStrategeColl.getSchemeCollMapping().put(quoteStrategy.getPkValue(), quoteSchemeColl);
					}
				}
			}

			List<DynamicObject> calstrategys = new ArrayList<>(16);
			List<QuoteStrategySeqInfo> calSeqInfoCheckList = new ArrayList<>(16);
			List<QuoteStrategySeqInfo> calSeqInfoList = new ArrayList<>(16);

			List<Object> calstrategyPKs = new ArrayList<>(16);
			// Calculation pass: a calculation row is kept when its strategy targets this bill type
			// or the dimension entity and its termination field lies in the requested position.
			for (int t = 0; t < quoteStrategys.length; t++) {
				DynamicObject quoteStrategy = quoteStrategys[t];
				// 获取策略内的方案；
				calstrategyPKs.clear();
				calSeqInfoList.clear();

				// A calculation collection per strategy, registered only if a valid calculation
				// strategy remains.
				QuoteCalcColl quoteCalcColl = new QuoteCalcColl(quoteStrategy);
				DynamicObjectCollection entrys = quoteStrategy.getDynamicObjectCollection("calentry");
				String quoteTermSign = "";
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject calStrategy = ((DynamicObject) entrys.get(i)).getDynamicObject("calstrategy");
					// The termination field decides the position; e.g. billentry.amount gives
					// billentry when billentry is an entry of the bill, and a head field gives
					// headposition.
					quoteTermSign = ((DynamicObject) entrys.get(i)).getString("quotetermsign");

					if (calStrategy != null) {
						// 下面这个条件是取当前单据维度的计算方案或者取维度方式是计算方案，同时结果字段对应的是想要的
						if ((type.equals(calStrategy.getDynamicObject("quoteentity").getPkValue()) || isDimensionMode4calStrategy(calStrategy))
								&& pricePosition.equals(positionPriceByQuoteField(type, quoteTermSign))) {
							// calstrategyPKs and calSeqInfoList grow together, one element per
							// kept row.
							calstrategyPKs.add(calStrategy.getPkValue());
							// 优先从标签获取
							String preCondition = ((DynamicObject) entrys.get(i)).getString("calprecondition_tag");
							String preConditionDesc = ((DynamicObject) entrys.get(i)).getString("calpreconditiondesc");
							calSeqInfoList
									.add(new QuoteStrategySeqInfo(i + 1, quoteTermSign, preCondition, preConditionDesc, null, null));
						}

					}
				}
				calstrategys.clear();
				calSeqInfoCheckList.clear();
				if (calstrategyPKs.size() > 0) {

					// Only audited, enabled calculation strategies come back, already stripped of
					// inactive quote scheme groups.
					Map<Object, DynamicObject> calstrategyMap = getActiveCalcstrategyInfo(calstrategyPKs);
					for (int s = 0; s < calstrategyPKs.size(); s++) {
						Object pk = calstrategyPKs.get(s);
						if (calstrategyMap.get(pk) != null) {// 不为空，有效的，则需要
							calstrategys.add(calstrategyMap.get(pk));
							calSeqInfoCheckList.add(calSeqInfoList.get(s));
						}
					}

					if (calstrategys.size() > 0) {
						// 只应用有效的计算策略
						for (int s = 0; s < calstrategys.size(); s++) {
							// Bill type and position are set on the info before the strategy is
							// applied, in row order.
							QuoteStrategySeqInfo seqInfo = calSeqInfoCheckList.get(s);
							seqInfo.setOrigialQuoteType(type);
							seqInfo.setPricePosition(pricePosition);
							quoteCalcColl.applyStratege(calstrategys.get(s), calSeqInfoCheckList.get(s));
						}
						// load runs once, after every valid calculation strategy of this strategy
						// has been applied.
						quoteCalcColl.load();
						quoteStrategeColl.getCalcCollMapping().put(quoteStrategy.getPkValue(), quoteCalcColl);
					}
				}
			}
			// 该价格位置既无有效取价方案也无计算策略时报错
			if (quoteStrategeColl.getSchemeCollMapping().size() == 0 && quoteStrategeColl.getCalcCollMapping().size() == 0) {
				 // Builds a readable position name for the error: the localised head label, the
				 // entry's display name, or empty when the key is unknown.
				 Map<String, EntityType> entryTypeMap = EntityMetadataCache.getDataEntityType(type).getAllEntities();
		        String pricePositionName = "";
				if ("headposition".equals(pricePosition)) {
					pricePositionName = ResManager.loadKDString("单据头","QuoteHelper_11","mpscmm-msbd-pricemodel",new Object[]{});
				} else if (entryTypeMap.get(pricePosition) != null) {				
					pricePositionName = entryTypeMap.get(pricePosition).getDisplayName().getLocaleValue();
				}
				String message = String.format(ResManager.loadKDString("取价组织的取价策略中未找到%s的有效取价方案和计算策略。","QuoteHelper_1","mpscmm-msbd-pricemodel",new Object[]{}), pricePositionName);
				throw new KDBizException(message);
			}
			// Union of strategies that produced schemes or calculations; a set, so a strategy with
			// both is listed once, in no guaranteed order.
			Set<Object> keySet = new HashSet<>();
			quoteStrategeColl.getSchemeCollMapping().forEach((k, v) -> keySet.add(k));
			quoteStrategeColl.getCalcCollMapping().forEach((k, v) -> keySet.add(k));
			keySet.forEach(key -> quoteStrategeColl.getQuoteStrateges().add(quoteStrategyMap.get(key)));

		} else {// 系统没有配置取价策略
			// Reached when the organisation filter, status, enable and optional strategy id leave
			// no strategy at all.
			String message=ResManager.loadKDString("取价组织未维护取价策略。","QuoteHelper_0","mpscmm-msbd-pricemodel",new Object[]{});
			throw new KDBizException(message);
		}
		return quoteStrategeColl;
	}

	/**
	 * 执行过程中的公共参数
	 * 
	 * @param entityType
	 * @param quoteStrategeColl
	 * @return
	 */
	public static PriceEntityKeyInfo getQuoteCommonConst(String entityType, QuoteStrategeColl quoteStrategeColl) {
		// 校验分录是否存在，根据取价策略的取价条件和取价方案字段进行处理
		MainEntityType headType = EntityMetadataCache.getDataEntityType(entityType);
		Map<String, EntityType> entryTypeMap = headType.getAllEntities();
		// Dimensions and quote result fields are checked together, so a result field alone can
		// also make an entry count.
		List<String> dimensions = quoteStrategeColl.mergeDimension();
		List<String> quoteResultSet = new ArrayList<>();
		quoteStrategeColl.mergeQuoteResult(quoteResultSet);
		dimensions.addAll(quoteResultSet);
		PriceEntityKeyInfo qccInfo = new PriceEntityKeyInfo(entityType);
		List<String> entryNames = new ArrayList<>();
		// Each entity of the bill is matched against dotted field paths: it counts when the first
		// or second segment equals its name, e.g. billentry.material matches billentry; break
		// makes one entity count once however many fields hit it.
		entryTypeMap.forEach((k, v) -> {
			for (String dimension : dimensions) {
				String[] dimensionStr = dimension.split("\\.");
				if (dimensionStr != null && dimensionStr.length > 1) {
					if (v.getName().equals(dimensionStr[0])) {
						qccInfo.setBILLENTRY_ID(
								new StringBuilder(v.getName()).append(".").append("id").toString());
						qccInfo.setBILLENTRY_SEQ(
								new StringBuilder(v.getName()).append(".").append("seq").toString());
						qccInfo.setLEFT_BILLENTRY_ID(qccInfo.getEntryIDAlias());
						qccInfo.setLEFT_SEQ(qccInfo.getEntrySeqAlias());
						// entryCount counts distinct matching entities, and the last one matched
						// sets the entry id and seq fields.
						qccInfo.setEntryCount(qccInfo.getEntryCount() + 1);
						qccInfo.setEntryName(v.getName());
						break;
					} else if (v.getName().equals(dimensionStr[1])) {
						qccInfo.setBILLENTRY_ID(
								new StringBuilder(v.getName()).append(".").append("id").toString());
						qccInfo.setBILLENTRY_SEQ(
								new StringBuilder(v.getName()).append(".").append("seq").toString());
						qccInfo.setLEFT_BILLENTRY_ID(qccInfo.getEntryIDAlias());
						qccInfo.setLEFT_SEQ(qccInfo.getEntrySeqAlias());
						qccInfo.setEntryCount(qccInfo.getEntryCount() + 1);
						qccInfo.setEntryName(v.getName());
						break;
					}
				}
			}
			entryNames.add(v.getName());
		});

		// 分录不可以超过1个，否则报错
		if (qccInfo.getEntryCount() > 1) {
			String message=ResManager.loadKDString("取价策略中的取价方案配置了超过1个取价分录，目前不支持多分录取价。","QuoteHelper_3","mpscmm-msbd-pricemodel",new Object[]{});
			throw new KDBizException(message);
		}

		// All entity names are passed, so a result field counts as entry-level when it contains
		// any of them as a substring.
		boolean hasHeadPriceFiled = hasHeadPriceField(quoteResultSet, entryNames);

		qccInfo.setHeadPriceField(hasHeadPriceFiled);
		// 标记单据是否有表。
		qccInfo.setHasTable(StringUtils.isNotEmpty(headType.getAlias()));
		return qccInfo;
	}

	/**
	 * Splits the merged dimension fields into head and entry query lists for the position, after
	 * checking every termination field is still present. Returns a map with keys header, entry,
	 * result, allresult, priceposition and success; success is always TRUE because failures throw
	 * instead.
	 */
	public static Map<String, Object> getHeaderAndEntryKeysWithFlag(QuoteStrategeColl quoteStrategeColl,
																	 PriceEntityKeyInfo qccInfo) {
		Map<String, Object> map = new HashMap<>(3);
		List<String> dimensions = quoteStrategeColl.mergeDimension();
		// 去重后,则维度有多个分录的,拆分开头表
		List<String> entryProperties = new ArrayList<>();
		List<String> headerProperties = new ArrayList<>();
		// 取价结果出口标识
		List<String> terminationSignList = quoteStrategeColl.mergeTerminateSign();
		List<String> allResultFieldList = new ArrayList<>();
		quoteStrategeColl.mergeQuoteResult(allResultFieldList);

		// No termination fields at all, or any empty one, stops the call with the
		// deleted-termination-field error.
		boolean isResultFieldDelete = false;
		if (terminationSignList.size() == 0) {
			isResultFieldDelete = true;
		} else {
			for (String field : terminationSignList) {
				if (StringUtils.isEmpty(field)) {
					isResultFieldDelete = true;
					break;
				}
			}
		}
		if (isResultFieldDelete) {
			// 有一个终止字段无效就报错
			String message =ResManager.loadKDString("当前取价策略中的取价终止字段在取价方案或者计算策略中已经被删除。","QuoteHelper_4","mpscmm-msbd-pricemodel",new Object[]{});
			throw new KDBizException(message);
		}

		// Without an entry, every dimension, blank ones included, goes to the head list after the
		// head id field.
		if (qccInfo.getEntryCount() == 0) {
			headerProperties.add(qccInfo.getHeadIDField());
			headerProperties.addAll(dimensions);
			map.put("header", headerProperties);
			map.put("entry", entryProperties);
		} else {
			headerProperties.add(qccInfo.getHeadIDField());
			entryProperties.addAll(qccInfo.getEntryIDField());
			String dimension;
			// With one entry, a non-empty dimension goes to the entry list when its text contains
			// the entry name, e.g. billentry.qty with entry billentry; otherwise it stays a head
			// field.
			for (int i = 0; i < dimensions.size(); i++) {
				dimension = dimensions.get(i);
				if (StringUtils.isNotEmpty(dimension)) {
					if (dimensions.get(i).contains(qccInfo.getEntryName())) {
						entryProperties.add(dimension);
					} else {
						headerProperties.add(dimension);
					}
				}
			}
			map.put("header", headerProperties);
			map.put("entry", entryProperties);
		}
		map.put("result", terminationSignList);
		map.put("allresult", allResultFieldList);
		map.put("priceposition", quoteStrategeColl.getPricePosition());
		map.put("success", Boolean.TRUE);
		return map;
	}

	/**
	 * 执行来源单据提供的参数
	 * 
	 * @param entityType
	 * @param quoteSchemeInfo
	 * @return
	 */
	public static PriceSourceKeyInfo getQuoteSrcCommonConst(String entityType, QuoteSchemeInfo quoteSchemeInfo) {
		// 校验分录是否存在，根据取价策略的取价条件和取价方案字段进行处理
		MainEntityType headType = EntityMetadataCache.getDataEntityType(entityType);
		Map<String, EntityType> entryTypeMap = headType.getAllEntities();
		// The result fields are joined into one string so entity names can be found by substring
		// search below.
		List<String> results = quoteSchemeInfo.getQuoteSourceResult();
		String allStr = String.join(",", results);
		PriceSourceKeyInfo qccInfo = new PriceSourceKeyInfo();
		// 若为基础资料,则单据编码则为number字段
		if (headType instanceof BasedataEntityType) {
			if (headType.getAllFields().containsKey("number")) {
				// 校验number字段是否有对应的表字段
				if (StringUtils.isNotEmpty(((IDataEntityProperty) headType.getAllFields().get("number")).getAlias())) {
					qccInfo.setBILLNO("number");
				} else {
					qccInfo.setBILLNO(null);
				}
			} else {
				qccInfo.setBILLNO(null);
			}
			// 若为单据类型,则单据编码则为billno字段
		} else if (headType instanceof BillEntityType) {
			if (headType.getAllFields().containsKey("billno")) {
				if (StringUtils.isNotEmpty(((IDataEntityProperty) headType.getAllFields().get("billno")).getAlias())) {
					qccInfo.setBILLNO("billno");
				} else {
					qccInfo.setBILLNO(null);
				}
			} else {
				qccInfo.setBILLNO(null);
			}
		} else {
			qccInfo.setBILLNO(null);
		}
		List<String> entryNames = new ArrayList<>();
		// Each entity whose name appears anywhere in the joined results counts as an entry; with
		// several matches the last one iterated sets the id and seq fields while the count records
		// them all.
		entryTypeMap.forEach((k, v) -> {
			if (allStr.contains(v.getName())) {
				qccInfo.setBILLENTRY_ID(new StringBuilder(v.getName()).append(".").append("id").toString());
				qccInfo.setBILLENTRY_SEQ(
						new StringBuilder(v.getName()).append(".").append("seq").toString());
				qccInfo.setEntryCount(qccInfo.getEntryCount() + 1);
				qccInfo.setEntryName(v.getName());
			}
			entryNames.add(v.getName());
		});
		return qccInfo;
	}

	/**
	 * 
	 * @param entryMapList
	 * @param entityType
	 * @param quoteStrategeColl
	 * @param qccInfo
	 * @return
	 */
	public static DataSet buildQuoteDataSetByMap(List<Map<String, Object>> entryMapList, String entityType,
			QuoteStrategeColl quoteStrategeColl, PriceEntityKeyInfo qccInfo) {
		// A null or empty input list fails fast with an error rather than producing an empty data
		// set.
		if (entryMapList == null || entryMapList.size() == 0) {
			String message=ResManager.loadKDString("未向取价服务接口传递取价单据信息。","QuoteHelper_5","mpscmm-msbd-pricemodel",new Object[]{});
			throw new KDBizException(message);
		}
		// Dimensions and aliases are passed as parallel lists from which DataSetHelper builds the
		// data set over the maps.
		List<String> dimensions = quoteStrategeColl.mergeDimension();
		List<String> alias = quoteStrategeColl.mergeAlias();
		return DataSetHelper.toDataSetByMap(entryMapList, entityType, dimensions, alias, qccInfo);
	}

	/**
	 * 将取价数据转换为数据集,带入取价条件和取价方案所需字段
	 * 
	 * @param bills
	 * @param entityType
	 * @param quoteStrategeColl
	 * @param qccInfo
	 * @return
	 */
	public static DataSet buildQuoteDataSet(DynamicObject[] bills, String entityType,
			QuoteStrategeColl quoteStrategeColl, PriceEntityKeyInfo qccInfo) {
		// The empty arrays only give toArray its element type; the merged lists are copied into
		// correctly sized arrays.
		String[] dimensions = new String[] {};
		String[] alias = new String[] {};
		// 获取维度字段
		dimensions = quoteStrategeColl.mergeDimension().toArray(dimensions);
		alias = quoteStrategeColl.mergeAlias().toArray(alias);
		return DataSetHelper.toDataSet(bills, entityType, dimensions, alias, qccInfo);
	}

	/**
	 * 按ID获取取价数据，一次查询加载，不通过循环处理。
	 * 
	 * @return
	 */
	public static DataSet buildQuoteDataSetByIDs(Long[] ids, String entityType, QuoteStrategeColl quoteStrategeColl,
			PriceEntityKeyInfo qccInfo) {
		// Dimension fields and aliases must stay index-aligned, because each field is paired with
		// the alias at the same index below.
		List<String> dimensions = quoteStrategeColl.mergeDimension();
		List<String> alias = quoteStrategeColl.mergeAlias();
		// 需要加入ID和分录行号
		qccInfo.getIDFIELDS().forEach(f -> dimensions.add(f));
		qccInfo.getLEFTIDFIELDS().forEach(f -> alias.add(f));
		// Each field becomes an aliased select item, e.g. billentry.material with alias f1 gives
		// "billentry.material f1"; the list is then joined with commas.
		for (int i = 0; i < dimensions.size(); i++) {
			dimensions.set(i, new StringBuffer(dimensions.get(i)).append(new StringBuffer(" "))
					.append(new StringBuffer(alias.get(i))).toString());
		}

		// One query for all ids, ordered by id, instead of loading bills one by one.
		DataSet result = QueryServiceHelper.queryDataSet(QuoteHelper.class.getSimpleName(), entityType,
				String.join(",", dimensions), new QFilter[] { new QFilter("id", "in", ids) },
				"id");
		return result;
	}

	/**
	 * Returns true when at least one result field contains no entity name. Example: results
	 * billentry.price and headprice with entity billentry count 1 against 2 results, so a head
	 * price field exists; an empty result list gives 0 equals 0 and returns false.
	 */
	private static boolean hasHeadPriceField(List<String> results, List<String> entryNames) {
		int countEntryPrice = 0;
		for (String resultField : results) {
			for (String entryName : entryNames) {
				if (resultField.contains(entryName)) {
					countEntryPrice++;
					break;
				}
			}
		}
		// 全是分录价格的，就不存在 表头字段。
		return countEntryPrice != results.size();
	}

	/**
	 * 获取有效的取价方案信息
	 * 
	 * @return
	 */
	public static Map<Object, DynamicObject> getActiveSchemeInfo(List<Long> schemePKs, boolean isAllActive) {
		// The selector joins head, condition entry, result entry and sort entry field lists into
		// one comma string.
		StringBuilder props = new StringBuilder(String.join(",", QuoteSchemeConst.getSelectorList()));
		StringBuilder entryProps = new StringBuilder(String.join(",", QuoteSchemeEntryConst.getSelectorList()));
		StringBuilder entryRProps = new StringBuilder(String.join(",", QuoteSchemeREntryConst.getSelectorList()));
		StringBuilder sortEntryProps = new StringBuilder(
				String.join(",", QuoteSchemeSortEntryConst.getSelectorList()));
		String selector = props.append(',').append(entryProps).append(',').append(entryRProps).append(',')
				.append(sortEntryProps).toString();

		// The returned map is keyed by scheme primary key; ids not found or filtered out are
		// absent, and callers treat absence as invalid; with isAllActive false inactive schemes
		// come back too.
		QFilter schemeIDFilter = new QFilter("id", "in", schemePKs);
		// 仅在要求时过滤有效方案，否则加载全部方案，有效性放在外部判定
		if (isAllActive) {
			QFilter schemeStatusFilter = new QFilter("status", "=", "C");
			QFilter schemeEnableFilter = new QFilter("enable", "=", "1");
			Map<Object, DynamicObject> schemeMap = BusinessDataServiceHelper.loadFromCache("plat_quotescheme", selector,
					new QFilter[] { schemeStatusFilter, schemeEnableFilter, schemeIDFilter });
			return schemeMap;
		} else {
			Map<Object, DynamicObject> schemeMap = BusinessDataServiceHelper.loadFromCache("plat_quotescheme", selector,
					new QFilter[] { schemeIDFilter });
			return schemeMap;
		}
	}

	/**
	 * 获取有效的组合计算策略信息
	 * 
	 * @return
	 */
	public static Map<Object, DynamicObject> getActiveCalcstrategyInfo(List<Object> strategyPKs) {
		StringBuilder props = new StringBuilder(String.join(",", PriceCalStrategyConst.getSelectorList()));
		StringBuilder entryProps = new StringBuilder(String.join(",", PriceCalStrategyConst.getGroupSelectorList()));
		StringBuilder formulaEntryProps = new StringBuilder(
				String.join(",", PriceCalStrategyConst.getFormulaSelectorList()));
		// Unlike getSimpleCalcstrategyInfo, formula entry fields are loaded as well.
		String selector = props.append(',').append(entryProps).append(',').append(formulaEntryProps).toString();

		QFilter strategyStatusFilter = new QFilter("status", "=", "C");
		QFilter strategyEnableFilter = new QFilter("enable", "=", "1");
		QFilter strategyIDFilter = new QFilter("id", "in", strategyPKs);

		Map<Object, DynamicObject> calcstrategyMap = BusinessDataServiceHelper.loadFromCache("msbd_calculationstrategy",
				selector, new QFilter[] { strategyStatusFilter, strategyEnableFilter, strategyIDFilter });
		// Factor rows are walked from the end so removing a row does not shift rows still to
		// visit; e.g. with rows 0 to 2, removing 2 then 0 leaves row 1.
		calcstrategyMap.forEach((k, v) -> {
			DynamicObjectCollection groupEntrys = v.getDynamicObjectCollection("factor");
			for (int i = groupEntrys.size() - 1; i >= 0; i--) {
				DynamicObject quoteSchemeGroup = ((DynamicObject) groupEntrys.get(i))
						.getDynamicObject("quoteschemegroup");
				String status = quoteSchemeGroup.getString("status");
				boolean enable = quoteSchemeGroup.getBoolean("enable");
				// 报价组方案未审核或不可用时移除
				if (!StatusEnum.AUDIT.getValue().equals(status) || !enable) {
					groupEntrys.remove(i);// 报价组失效不参与计算
				}
			}
		});

		return calcstrategyMap;
	}

	/**
	 * 获取有效的单一取值方案数据
	 * 
	 * @return
	 */
	public static DynamicObject getSimpleCalcstrategyInfo(Object strategyPK) {
		StringBuilder props = new StringBuilder(String.join(",", PriceCalStrategyConst.getSelectorList()));
		StringBuilder entryProps = new StringBuilder(String.join(",", PriceCalStrategyConst.getGroupSelectorList()));
		// Only head and group entry fields are loaded; the result is null when the strategy is
		// missing, unaudited or disabled.
		String selector = props.append(',').append(entryProps).toString();

		QFilter strategyStatusFilter = new QFilter("status", "=", "C");
		QFilter strategyEnableFilter = new QFilter("enable", "=", "1");
		QFilter strategyIDFilter = new QFilter("id", "=", strategyPK);

		DynamicObject calcstrategy = BusinessDataServiceHelper.loadSingleFromCache("msbd_calculationstrategy", selector,
				new QFilter[] { strategyStatusFilter, strategyEnableFilter, strategyIDFilter });

		if (calcstrategy != null) {
			DynamicObjectCollection groupEntrys = calcstrategy.getDynamicObjectCollection("factor");
			for (int i = groupEntrys.size() - 1; i >= 0; i--) {
				DynamicObject quoteSchemeGroup = ((DynamicObject) groupEntrys.get(i))
						.getDynamicObject("quoteschemegroup");
				String status = quoteSchemeGroup.getString("status");
				boolean enable = quoteSchemeGroup.getBoolean("enable");
				String mulPrice = quoteSchemeGroup.getString("mulprice");
				String priceSource = quoteSchemeGroup.getString("pricesource");
				// && binds tighter than ||, so a group row is dropped when disabled, not audited,
				// not of the CANT_MANUAL multi-price kind, or when its price source is neither
				// SCHEME nor BILLFIELD.
				if (!enable || !StatusEnum.AUDIT.getValue().equals(status)
						|| !MulPriceEnum.CANT_MANUAL.getValue().equals(mulPrice)
						|| !PriceSourceEnum.SCHEME.getValue().equals(priceSource)
								&& !PriceSourceEnum.BILLFIELD.getValue().equals(priceSource)) {
					groupEntrys.remove(i);// 报价组失效，不参与计算
				}
			}
		}
		return calcstrategy;
	}

	/**
	 * 获取有效的报价组方案分录信息
	 * 
	 * @return
	 */
	public static Map<Object, DynamicObject> getActiveGroupInfo(Set<Long> groupPKs) {
		// Only entry-level selectors are requested, and groups that are not audited and enabled
		// are left out of the map.
		StringBuilder entryProps = new StringBuilder(String.join(",", PriceSchemeGroupConst.getEntrySelectorList()));
		String selector = entryProps.toString();

		QFilter groupStatusFilter = new QFilter("status", "=", "C");
		QFilter groupEnableFilter = new QFilter("enable", "=", "1");
		QFilter groupIDFilter = new QFilter("id", "in", groupPKs);

		Map<Object, DynamicObject> groupMap = BusinessDataServiceHelper.loadFromCache("msbd_quoteschemegroup", selector,
				new QFilter[] { groupStatusFilter, groupEnableFilter, groupIDFilter });
		return groupMap;
	}

	/**
	 * 获取报价组方案的完整信息
	 * 
	 * @return
	 */
	public static Map<Object, DynamicObject> getActiveGroupFullInfo(Set<Long> groupPKs, boolean isActive) {
		StringBuilder entryProps = new StringBuilder(String.join(",", PriceSchemeGroupConst.getEntrySelectorList()));
		StringBuilder headProps = new StringBuilder(String.join(",", PriceSchemeGroupConst.getSelectorList()));
		// Head and entry fields together; with isActive false groups come back regardless of
		// status or enable.
		String selector = headProps.append(',').append(entryProps).toString();

		QFilter groupIDFilter = new QFilter("id", "in", groupPKs);
		if (isActive) {
			QFilter groupStatusFilter = new QFilter("status", "=", "C");
			QFilter groupEnableFilter = new QFilter("enable", "=", "1");

			Map<Object, DynamicObject> groupMap = BusinessDataServiceHelper.loadFromCache("msbd_quoteschemegroup",
					selector, new QFilter[] { groupIDFilter, groupStatusFilter, groupEnableFilter });
			return groupMap;
		} else {
			Map<Object, DynamicObject> groupMap = BusinessDataServiceHelper.loadFromCache("msbd_quoteschemegroup",
					selector, new QFilter[] { groupIDFilter });
			return groupMap;
		}
	}

	/**
	 * 注册取价单据范围，根据取价方案进行注册
	 * 
	 * @param e
	 */
	public static void registerQuoteBill(BeforeF7SelectEvent e, String appID, boolean isQuotelog) {

		// App ids choose the scheme usage: pmp and pm restrict to purchase schemes, pms and sm to
		// sales schemes, any other or empty id keeps all schemes.
		QFilter useFilter = QFilter.of("1=1");
		if (StringUtils.isNotEmpty(appID)) {
			if ("pmp".equals(appID) || "pm".equals(appID)) {
				useFilter = new QFilter("use", "=", "pur");
			} else if ("pms".equals(appID) || "sm".equals(appID)) {
				useFilter = new QFilter("use", "=", "sal");
			}
		}

		DynamicObjectCollection schemes = QueryServiceHelper.query("plat_quotescheme", "quoteentity",
				new QFilter[] { useFilter });
		Set<String> quoteBills = new HashSet<>();
		// 添加取价方案的取价单据
		for (DynamicObject scheme : schemes) {
			String quoteBill = scheme.getString("quoteentity");
			if (StringUtils.isNotEmpty(quoteBill)) {
				// Bills whose metadata cannot be loaded are skipped silently instead of breaking
				// the F7 list.
				try {
					MainEntityType headType = EntityMetadataCache.getDataEntityType(quoteBill);
					// Outside the quote log only bills with a table (non-empty alias) are offered;
					// the log accepts any bill except the dimension entity msbd_pricetax_expenses.
					if (!isQuotelog) {
						if (StringUtils.isNotEmpty(headType.getAlias())) {
							quoteBills.add(quoteBill);
						}
					} else {
						if (!"msbd_pricetax_expenses".equals(quoteBill)) {
							quoteBills.add(quoteBill);
						}
					}

				} catch (Exception ee) {
					// 防止加载报错，或者表没有映射情况
				}
			}
		}

		// In log mode every bill referenced by any strategy condition row is added too, with no
		// status or enable filter.
		if (isQuotelog) {
			// 添加取价策略的取价单据
			DynamicObject[] strategys = BusinessDataServiceHelper.load("plat_quotestrategy", "quotebill",
					new QFilter[] {});
			for (DynamicObject strategy : strategys) {
				DynamicObjectCollection conditons = strategy.getDynamicObjectCollection("conditionentryentity");
				for (DynamicObject conditon : conditons) {
					DynamicObject quoteEntity = conditon.getDynamicObject("quotebill");
					if (quoteEntity != null) {
						quoteBills.add(quoteEntity.getString("number"));
					}
				}
			}
		}

		// 添加注册的取价单据
		if (quoteBills.size() > 0) {
			// The F7 list is widened, not narrowed: the first existing list filter is OR'ed with
			// number in the collected bills, or the collected set becomes the filter when none
			// exists; an empty set leaves the list untouched.
			QFilter addFilter = new QFilter("number", "in", quoteBills);
			ListShowParameter listParameter = (ListShowParameter) e.getFormShowParameter();
			List<QFilter> filters = listParameter.getListFilterParameter().getQFilters();
			if ((filters.size() > 0)) {
				listParameter.getListFilterParameter()
						.setFilter(listParameter.getListFilterParameter().getQFilters().get(0).or(addFilter));
			} else {
				listParameter.getListFilterParameter().setFilter(addFilter);
			}
		}
	}

	/**
	 * 是否 取价 维度方式
	 * 
	 * @param quoteScheme
	 * @return
	 */
	public static boolean isDimensionMode(DynamicObject quoteScheme) {
		// A scheme is dimension mode when its quote entity is the shared msbd_pricetax_expenses
		// entity or its isnewmode flag is set; such schemes are resolved through field mappings
		// rather than the bill's own fields.
		if ((quoteScheme.getDynamicObject("quoteentity") != null
				&& "msbd_pricetax_expenses".equals(quoteScheme.getDynamicObject("quoteentity").getString("id")))
				|| Boolean.TRUE.equals(quoteScheme.getBoolean("isnewmode"))) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 报价组方案是否维度方式
	 * @param quoteSchemeGroup
	 * @return
	 */
	public static boolean isDimensionModeBySchemeGroup(DynamicObject quoteSchemeGroup) {
		// Unlike isDimensionMode this compares the quote entity's number and ignores isnewmode.
		if (quoteSchemeGroup.getDynamicObject("quoteentity") != null
				&& "msbd_pricetax_expenses".equals(quoteSchemeGroup.getDynamicObject("quoteentity").getString("number"))) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 是否 取计算方案 维度方式
	 * 
	 * @param calStrategy
	 * @return
	 */
	private static boolean isDimensionMode4calStrategy(DynamicObject calStrategy) {
		// Only the quote entity id decides here; no isnewmode flag is checked for calculation
		// strategies.
		if (calStrategy.getDynamicObject("quoteentity") != null
				&& "msbd_pricetax_expenses".equals(calStrategy.getDynamicObject("quoteentity").getString("id"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @param mustMappingBills 必须存在与价格模型通用映射配置的单据
	 * @return
	 */
	public static Map<String, Map<String, String>> buildBillMapping(Set<String> mustMappingBills) {
		// 关联对应单据的取价字段映射关系
		QFilter mappingTargetFilter = new QFilter("targetobj", "=", "msbd_pricetax_expenses");// 定为取价单据
		QFilter mappingSourceFilter = new QFilter("sourcebill", "in", mustMappingBills);// 必需映射的源头单据
		QFilter mappingEnableFilter = new QFilter("isenable", "=", Boolean.TRUE);// 仅仅考虑生效
		List<String> mappingSelector = new ArrayList<String>();
		mappingSelector.add("targetobj");
		mappingSelector.add("sourcebill");
		mappingSelector.add("targetobjcol");
		mappingSelector.add("sourcebillcol");
		// 支持赋值公式
		mappingSelector.add("formula_tag");
		// Each loaded record maps one source bill onto the dimension entity
		// msbd_pricetax_expenses.
		Map<Object, DynamicObject> mappingInfos = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping",
				String.join(",", mappingSelector),
				new QFilter[] { mappingTargetFilter, mappingSourceFilter, mappingEnableFilter });
		Map<String, Map<String, String>> billMapping = new HashMap<String, Map<String, String>>();
		// The result is keyed by source bill id, each value mapping a dimension-entity field to a
		// bill field, e.g. target material with source billentry.material gives material to
		// billentry.material.
		mappingInfos.forEach((k, v) -> {
			DynamicObject sourceBill = v.getDynamicObject("sourcebill");
			if (sourceBill != null) {
				String sourceBillType = sourceBill.getString("id");
				MainEntityType quoteBillType = EntityMetadataCache.getDataEntityType(sourceBillType);
				// Two enabled mappings for the same source bill are ambiguous, so the second one
				// seen throws.
				if (billMapping.containsKey(sourceBillType)) {
					String message=String.format(ResManager.loadKDString("存在多个%1$s与价格模型的通用映射配置。","QuoteHelper_6","mpscmm-msbd-pricemodel",new Object[]{}),
							quoteBillType.getDisplayName());
					throw new KDBizException(message);
				}
				Map<String, String> fieldMapping = new HashMap<>();
				billMapping.put(sourceBillType, fieldMapping);

				DynamicObjectCollection mappingEntry = v.getDynamicObjectCollection("colsmap");
				for (DynamicObject mappingInfo : mappingEntry) {
					String targetobjcol = mappingInfo.getString("targetobjcol");
					String sourcebillcol = mappingInfo.getString("sourcebillcol");
					// 支持赋值公式
					String formula = mappingInfo.getString("formula_tag");

					// Rows without a target field are ignored; a direct source field wins over a
					// formula.
					if (StringUtils.isNotEmpty(targetobjcol)) {
						if (StringUtils.isNotEmpty(sourcebillcol)) {
							fieldMapping.put(targetobjcol, sourcebillcol);
						}else {
							if (StringUtils.isNotEmpty(formula)) {
								try {
									// The formula tag is JSON whose expression string becomes the
									// mapped value; JSON without a string expression adds nothing,
									// and unparsable JSON throws naming the bill and field.
									Map<String, Object> parameters = (Map<String, Object>) SerializationUtils
											.fromJsonString(formula, Map.class);
									if (parameters.get("expression") != null
											&& parameters.get("expression") instanceof String) {
										fieldMapping.put(targetobjcol, (String) parameters.get("expression"));
									}
								} catch (Exception e) {
									String message=String.format(ResManager.loadKDString("%1$s与价格模型字段标识“%2$s”的通用映射配置有误。","QuoteHelper_8","mpscmm-msbd-pricemodel",new Object[]{}),
											quoteBillType.getDisplayName(), targetobjcol);
									throw new KDBizException(message);
								}
							}
						}
					}
				}
			}
		});

		// Every required bill must have ended up with a mapping; a missing one throws even if
		// others were found.
		mustMappingBills.forEach(bill -> {
			// 单据映射不存在的，直接报错
			if (!billMapping.containsKey(bill)) {
				MainEntityType quoteBillType = EntityMetadataCache.getDataEntityType(bill);
				String message=String.format(ResManager.loadKDString("未维护%1$s与价格模型的通用映射配置。","QuoteHelper_7","mpscmm-msbd-pricemodel",new Object[]{}),
						quoteBillType.getDisplayName());
				throw new KDBizException(message);
			}
		});
		return billMapping;
	}

	/**
	 * 获取单据的默认价格位置，未初始化时按取价方案或取价策略推算并记录
	 * 
	 * @return
	 */
	public static String getDefaultPricePosition(String type, boolean isByActiveScheme) {
		// A stored record for the bill type short-circuits everything, and its price position is
		// returned as stored.
		DynamicObject init = BusinessDataServiceHelper.loadSingle("msbd_priceinfoinit",
				new QFilter[] { new QFilter("billmodel", "=", type) });
		String pricePosition = "";
		if (init == null) {// 未找到
			// 先按取价单据的取价方案确定价格位置
			StringBuilder entryRProps = new StringBuilder("quoteentity").append(",").append("isnewmode").append(",").append("quotesignr");
			QFilter schemeTypeFilter = new QFilter("quoteentity", "=", type);
			// With isByActiveScheme only audited, enabled schemes and strategies are considered;
			// otherwise any status is.
			if (isByActiveScheme) {
			QFilter schemeStatusFilter = new QFilter("status", "=", "C");
			QFilter schemeEnableFilter = new QFilter("enable", "=", "1");
			schemeTypeFilter.and(schemeStatusFilter).and(schemeEnableFilter);
			}

			// Ordered by creation time, so the oldest scheme for the bill decides.
			DynamicObject[] schemes = BusinessDataServiceHelper.load("plat_quotescheme", entryRProps.toString(),
					new QFilter[] { schemeTypeFilter }, "createtime");

			// 找到按照第一个进行处理
			
			boolean isInsert = false;
			if (schemes != null && schemes.length > 0) {
				// positionPriceByQuoteScheme falls back to headposition for any non-null scheme,
				// so a found scheme leads to a stored record.
				pricePosition = positionPriceByQuoteScheme(type, schemes[0], null);
				if (StringUtils.isNotEmpty(pricePosition)) {
					isInsert = true;
				}
			} else {
				// 如果不存在独立方案，则查询包含维度方案的的策略，使用第一个方案
				StringBuilder selecties = new StringBuilder("id,number,")
						.append(new StringBuilder(String.join(",", QuoteStrategyConst.getSelectorList())).append(",")
								.append(new StringBuilder(String.join(",", QuoteStrategyEntryConst.getSelectorList()))));

				QFilter strategyFilter = QFilter.of("1=1");
				if (isByActiveScheme) {
				QFilter strategyStatusFilter = new QFilter("status", "=", "C");
				QFilter strategyEnableFilter = new QFilter("enable", "=", "1");
				strategyFilter.and(strategyStatusFilter).and(strategyEnableFilter);
				}

				DynamicObject[] quoteStrategys = BusinessDataServiceHelper.load("plat_quotestrategy",
						selecties.toString(), new QFilter[] { strategyFilter }, "createtime");

				// Strategies are scanned oldest first; the first one with a condition for this
				// bill and a dimension scheme in its first scheme row decides, and later rows are
				// not considered.
				for (DynamicObject quoteStrategy : quoteStrategys) {
					DynamicObjectCollection conditonEntry = quoteStrategy
							.getDynamicObjectCollection("conditionentryentity");
					boolean isMatch = false;
					for (DynamicObject condition : conditonEntry) {
						// Condition rows without a quote bill are skipped here instead of failing.
						if (condition.getDynamicObject("quotebill") == null) {
							continue;
						}
						String quoteBillType = condition.getDynamicObject("quotebill").getString("number");
						if (quoteBillType.equals(type)) {
							isMatch = true;
							break;
						}
					}

					if (isMatch) {// 使用第一个匹配的方案策略，而非策略内的第一个匹配方案
						DynamicObjectCollection schemeEntry = quoteStrategy
								.getDynamicObjectCollection("entryentity");
						if (schemeEntry != null && schemeEntry.size() > 0) {
							DynamicObject quoteScheme = ((DynamicObject) schemeEntry.get(0))
									.getDynamicObject("quotescheme");
							if (quoteScheme != null && isDimensionMode(quoteScheme)) {
								Map<Object, DynamicObject> schemeMap = QuoteHelper
										.getActiveSchemeInfo(Collections.singletonList(quoteScheme.getLong("id")), false);
								quoteScheme = schemeMap.get(quoteScheme.getLong("id"));
								pricePosition = positionPriceByQuoteScheme(type, quoteScheme, null);
								if (StringUtils.isNotEmpty(pricePosition)) {
									isInsert = true;
								}
								break;
							}
						}
					}
				}
			}
			// When nothing was found no record is written and an empty or null position is
			// returned, so the next call searches again.
			if (isInsert) {
				// Written in a new transaction so the default commits independently of the
				// caller's transaction; on failure it is rolled back and logged, and the computed
				// position is still returned.
				try (TXHandle h = TX.requiresNew("initDefaultPricePosition")) {// 开启新事务写入
					try {
						StringBuilder insertSQL = new StringBuilder(
								"INSERT INTO T_MSBD_PRICEINFOINIT(FID,FBILLMODEL,FPRICEPOSITION) VALUES (?,?,?)");
						DB.execute(DBRoute.of("scm"), insertSQL.toString(),
								new Object[] { DB.genGlobalLongId(), type, pricePosition });
					} catch (Exception e) {
						h.markRollback();
						LOGGER.info("initDefaultPricePosition occur exception.");
					}
				}
			}
		} else {
			// The stored value is used as is, without checking the current schemes.
			pricePosition = init.getString("priceposition");
		}
		return pricePosition;
	}

	/**
	 * 根据取价方案的取价结果字段确定价格位置
	 *  
	 * @param type
	 * @param scheme
	 * @param priceFieldMapping
	 * @return
	 */
	private static String positionPriceByQuoteScheme(String type, DynamicObject scheme, Map<String, String> priceFieldMapping) {
		// A null scheme gives null; otherwise the result is an entry name or headposition.
		String pricePosition = null;
		if (scheme != null) {
			Map<String, EntityType> entryTypeMap = EntityMetadataCache.getDataEntityType(type).getAllEntities();
			DynamicObjectCollection resultEntry = scheme.getDynamicObjectCollection("entryresult");
			
			// Dimension schemes name dimension-entity fields, so without a supplied mapping the
			// bill's own mapping is built here, which throws if none is configured.
			if(isDimensionMode(scheme)&&priceFieldMapping == null) {
				//未传入映射时按取价单据构建映射
				Set<String> mustMappingBills = new HashSet<>();
				mustMappingBills.add(type);
				Map<String,Map<String,String>> billMapping = QuoteHelper.buildBillMapping(mustMappingBills);
				priceFieldMapping = billMapping.get(type);
			}

			Set<Map.Entry<String, EntityType>> entries = entryTypeMap.entrySet();
			Iterator<Map.Entry<String, EntityType>> entriesIt = entries.iterator();
			// Entities are tried in metadata map order and the first entry named by any result
			// field wins; only EntryType entities qualify, so head fields fall through to
			// headposition.
			while (entriesIt.hasNext()) {
				EntityType entityType = entriesIt.next().getValue();
				// 是分录才进行校验
				if (entityType instanceof EntryType) {
					String dimensionCompare = entityType.getName();
					// 解析维度字段
					for (DynamicObject resultInfo : resultEntry) {
						String quoteSign = resultInfo.getString("quotesignr");
						// A dimension field without a mapping becomes null here and is skipped.
						if(isDimensionMode(scheme)) {
						//维度方式的话需要映射到取价单据字段
						quoteSign = priceFieldMapping.get(quoteSign);
						}
						if (StringUtils.isNotEmpty(quoteSign)) {
							// Example: billentry.price splits into billentry and price, giving
							// billentry when that entry exists; a path whose second segment names
							// the entry also matches it.
							String[] dimensionStr = quoteSign.split("\\.");
							if (dimensionStr != null && dimensionStr.length > 1) {
								if (dimensionCompare.equals(dimensionStr[0])) {
									pricePosition = dimensionStr[0];
									break;
								} else if (dimensionCompare.equals(dimensionStr[1])) {
									pricePosition = dimensionStr[1];
									break;
								}
							}
						}
					}
				}
				if (StringUtils.isNotEmpty(pricePosition)) {
					break;
				}
			}
			if (StringUtils.isEmpty(pricePosition)) {
				pricePosition = "headposition";
			}
			return pricePosition;
		} else {
			return pricePosition;
		}
	}

	/**
	 * 计算策略的取价位置取法
	 * @param type
	 * @param quoteSign
	 * @return
	 */
	public static String positionPriceByQuoteField(String type, String quoteSign) {
		// Same rules as positionPriceByQuoteScheme for one field without mapping: an empty field,
		// a head field or one naming no entry gives headposition.
		Map<String, EntityType> entryTypeMap = EntityMetadataCache.getDataEntityType(type).getAllEntities();
		String pricePosition = null;
		Set<Map.Entry<String, EntityType>> entries = entryTypeMap.entrySet();
		Iterator<Map.Entry<String, EntityType>> entriesIt = entries.iterator();
		while (entriesIt.hasNext()) {
			EntityType entityType = entriesIt.next().getValue();
			// 不是分录就不用判定了
			if (!(entityType instanceof EntryType)) {
				continue;
			}
			String dimensionCompare = entityType.getName();
			if (StringUtils.isNotEmpty(quoteSign)) {
				String[] dimensionStr = quoteSign.split("\\.");
				if (dimensionStr != null && dimensionStr.length > 1) {
					if (dimensionCompare.equals(dimensionStr[0])) {
						pricePosition = dimensionStr[0];
						break;
					} else if (dimensionCompare.equals(dimensionStr[1])) {
						pricePosition = dimensionStr[1];
						break;
					}
				}
			}
		}
		if (StringUtils.isEmpty(pricePosition)) {
			pricePosition = "headposition";
		}

		return pricePosition;
	}

	/**
	 * 判断是否存在维度方案
	 * @param preSchemeMap
	 * @return
	 */
	private static boolean hasDimensionScheme(Map<Object, DynamicObject> preSchemeMap){
        if (preSchemeMap == null){
            return false;
        } else {
        	// AtomicBoolean only serves as a flag the lambda may set; a null or empty map gives
        	// false.
        	AtomicBoolean hasDimensionScheme = new AtomicBoolean(false);
        	preSchemeMap.forEach((k,v)->{
        		if(isDimensionMode(v)) {
        			hasDimensionScheme.set(true);
        		}
        	});
        	return hasDimensionScheme.get();
        }
	}
	/**
	 * 获取该价格位置的取价结果
	 * @param priceMapObj
	 * @param quotePosition
	 * @return
	 */
	public static Map<Long, Map<String, Object>> getQuoteResult(Map<Long, Map<String, Object>> priceMapObj, String quotePosition){
		//priceMapObj 与 afterQuoteResult浅拷贝
		Map<Long,Map<String,Object>> afterQuoteResult = new HashMap<>();
		// Starts as a shallow copy, so entries without a per-position result pass through
		// unchanged and inner maps are shared with the input.
		afterQuoteResult.putAll(priceMapObj);
		
		//包含该价格位置的结果时，用该位置的结果替换
		priceMapObj.forEach((key,value)->{
			// A value holding the position as a key is replaced by the nested map under it, which
			// must be a Map. Example: key 7 with {price=1, billentry={price=2}} and position
			// billentry becomes {price=2}.
			if (value.containsKey(quotePosition)) {
				((Map) afterQuoteResult).put(key, (Map) value.get(quotePosition));
			}
		});
		
		return afterQuoteResult;
	}
	
	/**
	 *从取价方案中收集分录字段
	 * @param bill
	 * @return 返回收集的字段集合
	 */
	public static Set<String> collectSchemeEntryFields(DynamicObject bill){
		// Condition and result fields go into one set, so a field used in both appears once;
		// values are added without emptiness checks.
		Set<String> entryFields = new HashSet<>();
		// 收集条件(普通取价方案下的取价条件)
		DynamicObjectCollection conditionEntries = bill.getDynamicObjectCollection("entryentity");
		if (conditionEntries != null && conditionEntries.size() > 0) {
			for (DynamicObject conditionEntry : conditionEntries) {
				String quoteSign = conditionEntry.getString("quotesign");
				entryFields.add(quoteSign);
			}
		}
		// 收集结果(普通取价方案下的取价结果)
		DynamicObjectCollection resultEntries = bill.getDynamicObjectCollection("entryresult");
		if (resultEntries != null && resultEntries.size() > 0) {
			for (DynamicObject resultEntry : resultEntries) {
				String quoteSignr = resultEntry.getString("quotesignr");
				entryFields.add(quoteSignr);
			}
		}
		return entryFields;
	}
	
	/**
	 * 获取报价组内非手工赋值的非维度取价方案信息
	 * @param quoteSchemeGroups
	 * @return
	 */
	public static Map<Object, DynamicObject> getAllSchemeMapBySchemeGroups(List<DynamicObject> quoteSchemeGroups){
		// Collects scheme ids from groups that are not manual, take prices from schemes, and are
		// not dimension mode by quote entity number; the same id may be added from several groups.
		List<Long> schemePks = new ArrayList<>(16);//报价组内的取价方案主键
        for (DynamicObject quoteSchemeGroup : quoteSchemeGroups) {
            // 方案
            if (!MulPriceEnum.MANUAL.getValue().equals(quoteSchemeGroup.getString("mulprice"))){
                String priceSource = quoteSchemeGroup.getString("pricesource");//价格来源
                if (PriceSourceEnum.SCHEME.getValue().equals(priceSource)){
                    DynamicObjectCollection entry = quoteSchemeGroup.getDynamicObjectCollection("entry");
                    if (entry.size() > 0){
                        for (int row = 0; row < entry.size(); row++) {
                            DynamicObject scheme = ((DynamicObject) entry.get(row)).getDynamicObject("quotescheme");
                            if (scheme != null) {
                                if(!isDimensionModeBySchemeGroup(quoteSchemeGroup)) {
                                    schemePks.add(scheme.getLong("id"));
                                }
                            }
                        }
                    }
                }
            }
        }
        Map<Object, DynamicObject> schemeMap = new HashMap<>();
        if (schemePks.size() > 0){
            // Loaded without status filters; with no ids an empty map is returned and no query
            // runs.
            schemeMap = QuoteHelper.getActiveSchemeInfo(schemePks, false);
        }
        return schemeMap;
	}
}
