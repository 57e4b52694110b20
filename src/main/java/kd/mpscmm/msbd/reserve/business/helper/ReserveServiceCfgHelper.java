/*
 * Rebuilds the operation business rule for a service group and bill object from the enabled
 * reserve service configurations, so that the rule's operation list matches them. The same filter
 * finds both the rule to replace and the rule to delete.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 预留服务配置：按服务分组和单据维护操作业务规则
 */
public class ReserveServiceCfgHelper {

    private static final String SERVICE_CFG = "msmod_reserve_service_cfg";

    private static final String OP_BIZ_RULE_SET = "bos_opbizruleset";

    private ReserveServiceCfgHelper() {
    }

    /**
     * 重建服务分组+单据的操作业务规则：操作为所有启用配置的操作之并（本次保存的配置取传入的操作）；
     * 没有启用的配置时删除该规则
     */
    public static void updateOpBizInfo(List<Long> serviceIds, String serviceNumber, String billNo, Set<String> opKeys) {
        QFilter cfgFilter = new QFilter("enable", "=", "1");
        cfgFilter = cfgFilter.and("group.number", "=", serviceNumber);
        cfgFilter = cfgFilter.and("billobject.number", "=", billNo);
        DynamicObjectCollection enableCfgs = QueryServiceHelper.query(SERVICE_CFG, "id,billoperation", cfgFilter.toArray());

        // The rule is matched by service number and bill number, the same pair used for the
        // configurations.
        QFilter ruleFilter = new QFilter("opbizrule", "=", serviceNumber).and("objecttype", "=", billNo);
        // With no enabled configuration left, the rule is deleted instead of being left with an
        // empty list.
        if (enableCfgs.isEmpty()) {
            DeleteServiceHelper.delete(OP_BIZ_RULE_SET, ruleFilter.toArray());
            return;
        }

        Set<String> opValSet = new HashSet<>(8);
        for (DynamicObject cfg : enableCfgs) {
            // Configurations being saved now contribute the passed operation keys instead of their
            // stored list. An id in serviceIds whose configuration is not enabled contributes
            // nothing.
            if (serviceIds.contains(cfg.getLong("id"))) {
                opValSet.addAll(opKeys);
                continue;
            }
            String billOp = cfg.getString("billoperation");
            // Split on commas without trimming; empty pieces are dropped and duplicates merge in
            // the set. Example: a saved configuration with {audit} plus a stored "submit,audit"
            // give {audit, submit}.
            for (String op : (billOp == null ? "" : billOp).split(",")) {
                if (StringUtils.isNotEmpty(op)) {
                    opValSet.add(op);
                }
            }
        }

        DynamicObject opBiz = BusinessDataServiceHelper.loadSingle(OP_BIZ_RULE_SET, ruleFilter.toArray());
        if (opBiz == null) {
            opBiz = BusinessDataServiceHelper.newDynamicObject(OP_BIZ_RULE_SET);
            // A new rule starts enabled; an existing rule keeps its own enabled value.
            opBiz.set("enabled", "1");
        }
        DynamicObjectCollection entryEntity = opBiz.getDynamicObjectCollection("entryentity");
        // Clearing first means operations no longer configured disappear from the rule, instead of
        // piling up.
        entryEntity.clear();
        for (String opVal : opValSet) {
            entryEntity.addNew().set("operationkey", opVal);
        }
        opBiz.set("opbizrule", serviceNumber);
        opBiz.set("objecttype", billNo);
        SaveServiceHelper.save(new DynamicObject[]{opBiz});
    }
}
