/*
 * Validates reserve schemes with two checks, both run for each entity. First, a manual scheme
 * (autoreserve off) may hold at most one strategy. Second, when ReserveAggregateHelper's config
 * has isAggregate and compatibleDetail set, a detail scheme's non-predict rules must match supply
 * and demand on every aggregateField dimension. getAllRuleMap loads the rules referenced by the
 * scheme's strategies so their rule rows can be checked.
 */
package kd.mpscmm.msbd.reserve.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;

public class ReserveSchemeValidator  extends AbstractValidator {
	/**
	 * These are the compare types that count as matching a dimension. A rule row with any other
	 * compare type does not cover the field, even if its column matches.
	 */
	private final List<String> compareList = new ArrayList<>(Arrays.asList("=", "A", "F"));

	@Override
	public void validate() {
		for (ExtendedDataEntity entity : dataEntities) {
			checkStrategy(entity);
			checkSchemeDetail(entity);
		}
	}

	/**
	 * 总量预留参数启用、支持明细总量预留，明细预留方案引用的预留策略中的非预计入预留规则，需要配置所有总量预留的供需匹配关系
	 * @param entity 预留方案信息
	 */
	private void checkSchemeDetail(ExtendedDataEntity entity) {
		Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
		// The config map must contain isAggregate, compatibleDetail and aggregateField. A missing
		// boolean key fails when it is unboxed.
		boolean isAggregate = (boolean) aggregateCfg.get("isAggregate");
		List<String> aggregateField = (List<String>) aggregateCfg.get("aggregateField");
		boolean  compatibleDetail = (boolean) aggregateCfg.get("compatibleDetail");
		boolean  aggregate = (boolean) entity.getDataEntity().get("aggregate");
		// Only a detail scheme (aggregate false) is checked, and only while aggregate reserve is
		// on and compatible with detail.
		if (isAggregate && compatibleDetail && !aggregate) {
			Map<Object, DynamicObject> reserveRule	= getAllRuleMap(entity);
			for (Map.Entry<Object, DynamicObject> entry : reserveRule.entrySet()) {
				DynamicObject rule = entry.getValue();
				if (rule.getBoolean("ispredict")) {
					continue;
				}
				DynamicObjectCollection ruleEntryList =  rule.getDynamicObjectCollection("rule_entry");
				for (String field : aggregateField) {
					boolean isFind = false;
					for (DynamicObject ruleRow : ruleEntryList) {
						// For example, with aggregateField [material, lot], a rule whose rows are
						// material with "=" and lot with "A" passes. If the lot row uses a type
						// not in compareList, the rule fails.
						if (compareList.contains(ruleRow.getString("compare_type")) && field.equals(ruleRow.getString("std_inv_col_no"))) {
							isFind = true;
							break;
						}
					}
					if (!isFind) {
						String msg=ResManager.loadKDString("启用总量预留，明细预留方案引用的预留策略中的非预计入预留规则需要配置所有总量预留维度的供需匹配关系，请检查预留策略的预留规则。", "ReserveSchemeValidator_4", "mpscmm-mscommon-reserve");
						addMessage(entity,msg, ErrorLevel.Error);
						// The first uncovered field ends the check, so each scheme gets at most
						// one message from it.
						return;
					}
				}
			}
		}
	}
	private Map<Object, DynamicObject> getAllRuleMap(ExtendedDataEntity entity) {
		DynamicObjectCollection dynamicObjectCollection = entity.getDataEntity()
				.getDynamicObjectCollection("strategy_entry");
		List<Long> ruleIdList = new ArrayList<>(16);
		for (DynamicObject entry : dynamicObjectCollection) {
			DynamicObject object = entry.getDynamicObject("strategy");
			if (object != null) {
				DynamicObjectCollection rule_entry = object.getDynamicObjectCollection("rule_entry");
				for (DynamicObject ruleEntry : rule_entry) {
					DynamicObject ruleEntryDynamicObject = ruleEntry.getDynamicObject("reserve_inv_rule");
					// Every strategy rule row must reference a rule; a null reserve_inv_rule would
					// throw here.
					Long pkValue = (Long) ruleEntryDynamicObject.getPkValue();
					ruleIdList.add(pkValue);
				}
			}
		}
		QFilter qFilter = new QFilter("id", "in", ruleIdList);
		// Rules are loaded by id from the cache, so a rule used by several strategies appears once
		// in the map and is checked once.
		return BusinessDataServiceHelper.loadFromCache("msmod_reserve_inv_rule", qFilter.toArray());
	}

	/**
	 * 手工预留，引用的预留策略只能有一个
	 * @param entity 预留方案信息
	 */
	private void checkStrategy(ExtendedDataEntity entity) {
		DynamicObject billObj = entity.getDataEntity();
		boolean isAuto = billObj.getBoolean("autoreserve");
		DynamicObjectCollection strategyEntryList =  billObj.getDynamicObjectCollection("strategy_entry");
		// Auto schemes may hold any number of strategies; a manual scheme passes with zero or one.
		if (!isAuto && strategyEntryList.size() >1) {
			addMessage(entity, ResManager.loadKDString("手工预留方案只允许维护一条预留策略。", "ReserveSchemeValidator_3", "mpscmm-mscommon-reserve"), ErrorLevel.Error);
		}
	}

}
