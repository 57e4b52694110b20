/*
 * Reads platform metadata for the configuration checks. Two methods scan an entity's runtime field
 * list and return dimension fields as field key to localized name: one for any named balance
 * table, the other for the real-time inventory balance entity, keeping only extended dimensions. A
 * third loads a balance update rule by id and indexes its field-map items by target field. The
 * last turns a value-type code into a localized match-method message. The methods share no state
 * and need no call order.
 */
package kd.mpscmm.msbd.checktool.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class CheckItemHelper {

	/** 获取余额表的维度字段<字段标识，字段名称> */
	public static Map<String, String> getBalTableDimField(String balTableName) {
		// The entity number is first turned into a metadata id, and the runtime metadata for that
		// id is then read and cast to entity metadata.
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber(balTableName, MetaCategory.Entity), MetaCategory.Entity);
		List<EntityItem<?>> items = entityMetadata.getItems(); // 获取实体下的所有字段、关联关系等
		Map<String, String> dimMap = new HashMap<>(16);
		for (EntityItem<?> item : items) {
			if (item instanceof Field) {// 过滤出基础字段
				Field<?> fieldItem = (Field<?>) item;
				String bizDataType = fieldItem.getBizDataType(); // 获取业务数据类型
				// Writing the constant first means a field with no business data type gives false
				// instead of throwing. Such fields are skipped.
				if ("dim".equals(bizDataType)) {// 维度字段
					String key = fieldItem.getKey();// 字段标识
					// The result is keyed by field key, so if two items share a key the later one
					// replaces the earlier.
					dimMap.put(key, fieldItem.getName().getLocaleValue());
				}
			}
		}
		return dimMap;
	}

	/** 获取实时库存余额实体的扩展维度字段<字段标识，字段名称> */
	public static Map<String, String> getImRealBalAddDimField() {
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber("im_inv_realbalance", MetaCategory.Entity), MetaCategory.Entity);
		List<EntityItem<?>> items = entityMetadata.getItems(); // 获取实体下的所有字段、关联关系等
		Map<String, String> dimMap = new HashMap<>(16);
		for (EntityItem<?> item : items) {
			if (item instanceof Field) {// 过滤出基础字段
				Field<?> fieldItem = (Field<?>) item;
				String bizDataType = fieldItem.getBizDataType(); // 获取业务数据类型
				// The only difference from getBalTableDimField is the isExt test. The result is
				// therefore a subset of getBalTableDimField("im_inv_realbalance").
				if ("dim".equals(bizDataType) && fieldItem.isExt()) {// 维度字段并且是扩展维度
					String key = fieldItem.getKey();// 字段标识
					dimMap.put(key, fieldItem.getName().getLocaleValue());
				}
			}
		}
		return dimMap;
	}

	/**
	 * @param id  余额表更新规则id
	 * @return 余额字段维度<字段标识,取值策略>
	 */
	public static Map<String, BalanceFieldMapItem> getBalFieldItemMap(String id) {
		BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
		BalanceUpdateRuleMetadata ruleMetadata = reader.loadMeta(id, false);
		BalanceUpdateRuleElement rule = ruleMetadata.getRuleElement();
		BalanceFieldMapPolicy policy = rule.getFieldMapPolicy();
		List<BalanceFieldMapItem> balItems = policy.getBalanceFieldMapItems();
		// Items are keyed by target field, so a later item with the same target replaces an
		// earlier one. For example, two items both targeting "qty" leave one entry holding the
		// second.
		Map<String, BalanceFieldMapItem> balanceFieldMapItemMap = new HashMap<>(balItems.size());
		for (BalanceFieldMapItem balItem : balItems) {
			String targetField = balItem.getTargetField();
			balanceFieldMapItemMap.put(targetField, balItem);
		}
		return balanceFieldMapItemMap;
	}

	/**
	 * @param valType 取值类型
	 * @return 匹配方式名称，未知类型时为空串
	 */
	public static String getBalUpRuleMatchTypeName(String valType) {
		String matchName = "";
		// A switch on a String throws NullPointerException when valType is null. Codes other than
		// "0", "4", "5" and "6", such as "1", reach the default branch and the method returns "".
		switch (valType) {
        case "0":
            matchName = ResManager.loadKDString("匹配方式为取源单字段。", "ConfigCheck_14", "mpscmm-msbd-checktool", new Object[0]);
            break;
        case "4":
            matchName = ResManager.loadKDString("匹配方式为系统默认值。", "ConfigCheck_13", "mpscmm-msbd-checktool", new Object[0]);
            break;
        case "5":
            matchName = ResManager.loadKDString("匹配方式为不匹配。", "ConfigCheck_16", "mpscmm-msbd-checktool", new Object[0]);
            break;
        case "6":
            matchName = ResManager.loadKDString("匹配方式为表达式计算。", "ConfigCheck_15", "mpscmm-msbd-checktool", new Object[0]);
            break;
        default:
			break;
		}
		return matchName;
	}
}
