/*
 * Reads the aggregate reservation settings from one configuration row. getAggregateConfig returns
 * all flags plus the ordered dimension fields, each defaulting to false or empty when no row
 * exists. The other methods are shortcuts or separate reads. Every call loads the row again, so
 * reading several values through one getAggregateConfig call avoids repeated loads.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 总量预留参数：是否启用总量预留、总量是否已初始化、是否兼容明细预留、总量预留维度（标准库存字段）。
 * 参数保存在单行配置 msmod_reserveaggre_cfg 中，没有配置时总量预留不启用。
 */
public class ReserveAggregateHelper {

    private static final String AGGREGATE_CFG = "msmod_reserveaggre_cfg";

    private ReserveAggregateHelper() {
    }

    public static Map<String, Object> getAggregateConfig() {
        Map<String, Object> config = new HashMap<>(8);
        // An empty filter array loads the configuration with no condition, taking the single row
        // this configuration is kept in.
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(AGGREGATE_CFG, new QFilter[0]);
        List<String> aggregateField = new ArrayList<>(8);
        if (cfg != null) {
            for (DynamicObject row : cfg.getDynamicObjectCollection("entryentity")) {
                String field = row.getString("aggfield");
                // Empty field names are dropped, and duplicates keep only their first position.
                // For rows a, b, a the result is [a, b].
                if (StringUtils.isNotEmpty(field) && !aggregateField.contains(field)) {
                    aggregateField.add(field);
                }
            }
        }
        // Every flag is false when no configuration exists, so aggregate reservation stays off.
        config.put("isAggregate", cfg != null && cfg.getBoolean("isaggregate"));
        config.put("isAggregateInit", cfg != null && cfg.getBoolean("isaggregateinit"));
        config.put("compatibleDetail", cfg != null && cfg.getBoolean("compatibledetail"));
        config.put("aggregateField", aggregateField);
        return config;
    }

    public static boolean isAggregate() {
        // Each call reloads the configuration; isAggregate followed by getAggregateField loads it
        // twice.
        return (boolean) getAggregateConfig().get("isAggregate");
    }

    public static boolean isAggregateInit() {
        return (boolean) getAggregateConfig().get("isAggregateInit");
    }

    @SuppressWarnings("unchecked")
    public static List<String> getAggregateField() {
        return (List<String>) getAggregateConfig().get("aggregateField");
    }

    /** 总量行汇总哪些数量：baseqty、qty、qty2nd 各自是否汇总（totalbaseqty/totalqty/totalqty2nd） */
    public static Map<String, Boolean> totalAggQty() {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(AGGREGATE_CFG, new QFilter[0]);
        Map<String, Boolean> total = new HashMap<>(4);
        // Each key reads the matching total flag. For example, qty reads totalqty, and all three
        // keys are false when no configuration exists.
        for (String qty : new String[] {"baseqty", "qty", "qty2nd"}) {
            total.put(qty, cfg != null && cfg.getBoolean("total" + qty));
        }
        return total;
    }

    /** 各总量维度（标准库存字段）的控制级别（维度行的 controllevel） */
    public static Map<String, String> controLevel() {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(AGGREGATE_CFG, new QFilter[0]);
        Map<String, String> levels = new HashMap<>(8);
        if (cfg != null) {
            for (DynamicObject row : cfg.getDynamicObjectCollection("entryentity")) {
                if (StringUtils.isNotEmpty(row.getString("aggfield"))) {
                    // When two rows share a field, the later row's level overwrites the earlier
                    // one. getAggregateConfig, in contrast, keeps a duplicate field only at its
                    // first position.
                    levels.put(row.getString("aggfield"), row.getString("controllevel"));
                }
            }
        }
        return levels;
    }
}
