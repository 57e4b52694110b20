/*
 * Filters bills and bill ids by whether an enabled reserve service configuration exists for a
 * service group and bill object and, when an operation is given, whether that operation appears in
 * the configuration's comma-separated operation list. Both public filters defer to isOpConfigured,
 * which reads configurations through loadCfgs, so a bill is accepted or rejected as a whole batch,
 * never per item.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按预留服务配置（msmod_reserve_service_cfg）过滤单据：单据对象有该服务分组的可用配置，
 * 且给出操作时操作在配置的单据操作（逗号分隔）之中
 */
public class ReserveServiceCfgFilterHelper {

    private static final String SERVICE_CFG = "msmod_reserve_service_cfg";

    private ReserveServiceCfgFilterHelper() {
    }

    /** 单据对象该服务分组的一个可用配置，没有时为 null */
    public static DynamicObject ReserveServiceDynamic(String entity, String group) {
        // Takes whichever configuration the load returns first, so with several enabled rows for
        // the same group and bill, the choice among them depends on load order.
        DynamicObject[] cfgs = loadCfgs(group, entity);
        return cfgs.length == 0 ? null : cfgs[0];
    }

    /**
     * All-or-nothing: either every id is returned, in input order, or the list is empty. Example:
     * ids {5, 9} with a matching configuration give [5, 9]; without one they give [].
     */
    public static List<Object> canReserveBillIds(String group, Long[] ids, String bill, String op) {
        List<Object> result = new ArrayList<>(ids.length);
        if (isOpConfigured(group, bill, op)) {
            for (Long id : ids) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Returns the caller's own array when the operation is configured, and a new empty array
     * otherwise.
     */
    public static DynamicObject[] canReserveBillIdDynamic(String group, String bill, DynamicObject[] bills, String op) {
        return isOpConfigured(group, bill, op) ? bills : new DynamicObject[0];
    }

    /**
     * A null op accepts as soon as any enabled configuration exists. Otherwise each
     * configuration's list is split on commas, trimmed and compared case-insensitively, so "save,
     * Audit" matches "audit". With no configurations the method returns false.
     */
    private static boolean isOpConfigured(String group, String bill, String op) {
        for (DynamicObject cfg : loadCfgs(group, bill)) {
            if (op == null) {
                return true;
            }
            String ops = cfg.getString("billoperation");
            if (ops != null) {
                for (String one : ops.split(",")) {
                    if (op.equalsIgnoreCase(one.trim())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static DynamicObject[] loadCfgs(String group, String bill) {
        // The enable flag is compared as the string "1", and the group is matched by its number,
        // not its id.
        QFilter filter = new QFilter("group.number", "=", group).and("billobject", "=", bill).and("enable", "=", "1");
        return BusinessDataServiceHelper.load(SERVICE_CFG, "id,group,billobject,billoperation,enable", filter.toArray());
    }
}
