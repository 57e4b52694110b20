/*
 * Turns one bill field change into recalculated values for one or more entries of the same entry
 * entity. It maps the bill field to a model field through the config from BillMappingCache and
 * gets ordered expressions from CalculateExprLocalCache. It builds precision info for their target
 * fields, then runs AlgorithmExecutor on each entry wrapped in MappingBillEntryModel. Result keys
 * are renamed from model fields back to bill fields. The config, expressions and precision info
 * are built once from the first entry and shared by every entry in the call.
 */
package kd.mpscmm.msbd.algorithm.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.algorithm.business.cache.BillMappingCache;
import kd.mpscmm.msbd.algorithm.business.cache.CalculateExprLocalCache;
import kd.mpscmm.msbd.algorithm.common.entity.EntryPrecInfo;
import kd.mpscmm.msbd.algorithm.model.AlgorithmExecutor;
import kd.mpscmm.msbd.algorithm.model.bill.CalBillModelConfig;
import kd.mpscmm.msbd.algorithm.model.bill.impl.MappingBillEntryModel;
import kd.sdk.mpscmm.msbd.algorithm.entity.ICalculateExpr;

/**
 * 单据分录的联动计算：某个单据字段变更后，按单据映射的算法模型重算相关字段。
 * 返回值的键是单据字段标识，由调用方写回分录；分录本身不被修改。
 */
public class AlgorithmHelper {

	/**
	 * @param bill 单据标识
	 * @param entry 单据分录（上级为单据）
	 * @param changedProp 变更的单据字段
	 * @return 单据字段 - 计算结果，单据或字段未配置映射时为空
	 */
	public static Map<String, Object> entryCalculate(String bill, DynamicObject entry, String changedProp) {
		List<Map<String, Object>> results = calculate(bill, Collections.singletonList(entry), changedProp);
		// Returns a new empty map, not the shared empty list element, when nothing is configured.
		return results.isEmpty() ? new HashMap<>(0) : results.get(0);
	}

	/**
	 * @param entries 分录id - 分录（同一单据体）
	 * @return 分录id - (单据字段 - 计算结果)
	 */
	public static Map<Long, Map<String, Object>> batchEntryCalculate(String bill, Map<Long, DynamicObject> entries, String changedProp) {
		// Ids are copied into a list to fix one order, so the result at index i belongs to
		// entryIds.get(i). calculate gives either one result per entry or none at all, so the
		// returned map is either complete or empty.
		List<Long> entryIds = new ArrayList<>(entries.keySet());
		List<DynamicObject> entryObjs = new ArrayList<>(entryIds.size());
		for (Long entryId : entryIds) {
			entryObjs.add(entries.get(entryId));
		}
		List<Map<String, Object>> results = calculate(bill, entryObjs, changedProp);
		Map<Long, Map<String, Object>> entryResults = new HashMap<>(entryIds.size());
		for (int i = 0; i < results.size(); i++) {
			entryResults.put(entryIds.get(i), results.get(i));
		}
		return entryResults;
	}

	/**
	 * @return 与分录顺序一致的计算结果
	 */
	public static List<Map<String, Object>> batchEntryCalculate(String bill, List<DynamicObject> entries, String changedProp) {
		return calculate(bill, entries, changedProp);
	}

	private static List<Map<String, Object>> calculate(String bill, List<DynamicObject> entries, String changedProp) {
		if (entries == null || entries.isEmpty()) {
			return Collections.emptyList();
		}
		DynamicObject firstEntry = entries.get(0);
		// The entry key is taken from the first entry's entity type name; every other entry is
		// assumed to belong to the same entry entity.
		CalBillModelConfig config = BillMappingCache.getInstance().getModelConfig(bill, firstEntry.getDataEntityType().getName());
		String changedModelProp = config == null ? null : config.getModelFieldBySrcField(changedProp);
		// Covers both an unconfigured bill or entry and a changed field that has no model mapping;
		// in either case nothing is calculated.
		if (changedModelProp == null) {
			return Collections.emptyList();
		}
		List<ICalculateExpr> exprs = CalculateExprLocalCache.getInstance()
				.getBillCalExprsByRealTime(new MappingBillEntryModel(config, bill, firstEntry), changedModelProp);
		Set<String> targetFields = new HashSet<>(16);
		for (ICalculateExpr expr : exprs) {
			targetFields.add(expr.getTargetField());
		}
		// Built once per call from all entries and the full set of target fields. The same
		// instance is handed to the executor that calculates every entry.
		EntryPrecInfo entryPrecInfo = new EntryPrecInfo(config, targetFields);
		entryPrecInfo.addPrecisionDataInfos(entries);
		entryPrecInfo.loadPrecision();
		AlgorithmExecutor executor = new AlgorithmExecutor(exprs);
		executor.setEntryPrecInfo(entryPrecInfo);

		List<Map<String, Object>> results = new ArrayList<>(entries.size());
		for (DynamicObject entry : entries) {
			// Each entry gets its own model wrapper over the shared config, and the results stay
			// in input order.
			Map<String, Object> modelResult = executor.doCalculate(new MappingBillEntryModel(config, bill, entry));
			results.add(toBillFields(config, modelResult.entrySet()));
		}
		return results;
	}

	private static Map<String, Object> toBillFields(CalBillModelConfig config, Collection<Map.Entry<String, Object>> modelResult) {
		Map<String, Object> billResult = new HashMap<>(modelResult.size());
		for (Map.Entry<String, Object> result : modelResult) {
			String billField = config.getSrcFieldByModelField(result.getKey());
			// A model key with no mapped bill field is kept under the model key itself.
			billResult.put(billField == null ? result.getKey() : billField, result.getValue());
		}
		return billResult;
	}
}
