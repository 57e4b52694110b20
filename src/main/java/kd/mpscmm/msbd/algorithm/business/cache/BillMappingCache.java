/*
 * Reads the msbd_calbillmodel mapping records through the platform's cached loader and reshapes
 * them for the algorithm. The records come out in three forms: a nested bill → entry → model field
 * → bill field map, the expression provider key of one bill, or a CalBillModelConfig for one bill
 * entry. The class keeps no mutable state beyond its singleton, so every public call reloads
 * through loadFromCache. getModelConfig works out where each mapped bill field lives (entry, head
 * or deeper entry) from the bill metadata. It links precision control fields only after all rows
 * of the entry have been added.
 */
package kd.mpscmm.msbd.algorithm.business.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.algorithm.model.bill.CalBillModelConfig;
import kd.mpscmm.msbd.algorithm.model.bill.FieldInfo;

/**
 * 单据与算法模型的映射配置（实体msbd_calbillmodel：单据billentity、公式提供者exprprovider，
 * 分录entryentity每行为单据体entrykey上的一个映射：模型字段modelfield、单据字段billfield、
 * 字段含义fieldprop、精度控制的模型字段controlfield）
 */
public class BillMappingCache {

	private static final String ENTITY = "msbd_calbillmodel";

	/**
	 * These are the properties loaded for each config. Every getString on a config or on one of
	 * its entryentity rows in this class uses one of these names.
	 */
	private static final String SELECTOR = "billentity,exprprovider,entryentity.entrykey,entryentity.modelfield,"
			+ "entryentity.billfield,entryentity.fieldprop,entryentity.controlfield";

	private static final BillMappingCache INSTANCE = new BillMappingCache();

	private BillMappingCache() {
	}

	public static BillMappingCache getInstance() {
		return INSTANCE;
	}

	private Map<Object, DynamicObject> loadConfigs(QFilter filter) {
		// A null filter loads every config. Otherwise the single QFilter is wrapped as an array.
		return BusinessDataServiceHelper.loadFromCache(ENTITY, SELECTOR, filter == null ? null : filter.toArray());
	}

	private DynamicObject loadConfig(String bill) {
		Map<Object, DynamicObject> configs = loadConfigs(new QFilter("billentity", "=", bill));
		// Returns null when the bill has no config. If several configs match the same billentity,
		// the first one in the returned map's iteration order is used.
		return configs.isEmpty() ? null : configs.values().iterator().next();
	}

	/**
	 * @return 单据标识 - 单据体标识 - (模型字段 - 单据字段)
	 */
	public Map<String, Map<String, Map<String, String>>> getAllBillModelFields() {
		// The map is rebuilt from the loaded configs on every call, and callers get a fresh map.
		Map<String, Map<String, Map<String, String>>> allFields = new HashMap<>(16);
		for (DynamicObject config : loadConfigs(null).values()) {
			// Configs that share a billentity merge into one inner map instead of replacing each
			// other.
			Map<String, Map<String, String>> billFields = allFields.computeIfAbsent(config.getString("billentity"), k -> new HashMap<>(4));
			for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
				// A LinkedHashMap keeps model fields in row order. A model field repeated within
				// one entry keeps the billfield of its last row.
				billFields.computeIfAbsent(row.getString("entrykey"), k -> new LinkedHashMap<>(16))
						.put(row.getString("modelfield"), row.getString("billfield"));
			}
		}
		return allFields;
	}

	/**
	 * @return 模型字段 - 单据字段，未配置时为空
	 */
	public Map<String, String> getBillFields(String bill, String entryKey) {
		// This builds the full map for all bills just to pick one entry, so repeated calls repeat
		// the whole reshaping.
		Map<String, Map<String, String>> billFields = getAllBillModelFields().get(bill);
		Map<String, String> fields = billFields == null ? null : billFields.get(entryKey);
		// An unmapped bill or entry gives a new empty map rather than null, so callers can iterate
		// without a check.
		return fields == null ? new HashMap<>(0) : fields;
	}

	/**
	 * @return 单据使用的公式提供者标识，未配置时为null
	 */
	public String getExprProvider(String bill) {
		DynamicObject config = loadConfig(bill);
		return config == null ? null : config.getString("exprprovider");
	}

	/**
	 * @return 单据体的模型配置，未配置映射时为null
	 */
	public CalBillModelConfig getModelConfig(String bill, String entryKey) {
		DynamicObject config = loadConfig(bill);
		if (config == null) {
			return null;
		}
		// entryType is null when entryKey is not an entity of this bill. In that case every row
		// falls through to the head or deeper lookup below.
		MainEntityType billType = EntityMetadataCache.getDataEntityType(bill);
		EntityType entryType = billType.getAllEntities().get(entryKey);
		CalBillModelConfig modelConfig = new CalBillModelConfig(bill, entryKey);
		Map<String, String> controlFields = new HashMap<>(16);
		boolean mapped = false;
		for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
			// Rows that belong to other entries of the same bill are skipped.
			if (!entryKey.equals(row.getString("entrykey"))) {
				continue;
			}
			String modelField = row.getString("modelfield");
			String billField = row.getString("billfield");
			FieldInfo fieldInfo;
			// Lookup order matters: a name declared directly on the entry wins, then a name
			// declared directly on the head. Only after both fail does findProperty search the
			// whole bill. For example, a billfield "qty" declared on the entry becomes an entry
			// field even if the head also has "qty".
			IDataEntityProperty prop = entryType == null ? null : findOwnProperty(entryType, billField);
			if (prop != null) {
				fieldInfo = FieldInfo.entryField(modelField);
			} else if ((prop = findOwnProperty(billType, billField)) != null) {
				fieldInfo = FieldInfo.headField(modelField);
			} else {
				prop = billType.findProperty(billField);
				// Anything found neither on the entry nor on the head is treated as a field of a
				// deeper entry.
				fieldInfo = FieldInfo.subEntryField(modelField);
			}
			fieldInfo.setProp(prop);
			if (StringUtils.isNotEmpty(row.getString("fieldprop"))) {
				fieldInfo.setFieldProp(row.getString("fieldprop"));
			}
			if (StringUtils.isNotEmpty(row.getString("controlfield"))) {
				// Only the key pair is stored here. The control target is itself a model field
				// key, and its FieldInfo may come from a later row, so resolution waits until
				// every row is added.
				controlFields.put(modelField, row.getString("controlfield"));
			}
			modelConfig.addFieldInfo(fieldInfo);
			mapped = true;
		}
		for (Map.Entry<String, String> control : controlFields.entrySet()) {
			// Each model field with a controlfield gets the FieldInfo registered under that
			// controlfield's model key.
			modelConfig.getFieldInfoByModelKey(control.getKey())
					.setControlFieldInfo(modelConfig.getFieldInfoByModelKey(control.getValue()));
		}
		// Returns null when the bill has a config but no row for this entryKey, so callers treat
		// it like an unconfigured bill.
		return mapped ? modelConfig : null;
	}

	/**
	 * Matches by exact name only among the properties the given entity type declares itself,
	 * unlike the findProperty fallback used above.
	 */
	private static IDataEntityProperty findOwnProperty(EntityType entityType, String name) {
		for (IDataEntityProperty prop : entityType.getProperties()) {
			if (prop.getName().equals(name)) {
				return prop;
			}
		}
		return null;
	}
}
