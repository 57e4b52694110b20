/*
 * Static helpers used by reserve transfer. They narrow a set of bills to those that are allowed by
 * service config and have transfer rows. They run a map of SQL parameters as one sorted batch.
 * They also match detail supply rows to aggregate rows by equal values of the configured aggregate
 * fields.
 */
package kd.mpscmm.msbd.reserve.business.replace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveServiceCfgFilterHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;

/**
 * 预留转移的单据筛选与执行工具
 */
public class ReserveReplaceHelper {

    private ReserveReplaceHelper() {
    }

    /** 服务配置允许且做过预留转移（msmod_reservetrans 有记录）的单据 */
    public static Set<Object> getReserveReplaceRealIdSet(String group, String entity, Set<Object> billIds, String op) {
        Set<Object> result = new LinkedHashSet<>(billIds.size());
        // Every bill id is parsed from its string form into a Long, so a non-numeric id throws
        // NumberFormatException.
        Long[] ids = new Long[billIds.size()];
        int i = 0;
        for (Object id : billIds) {
            ids[i++] = Long.valueOf(id.toString());
        }
        List<Object> allowed = ReserveServiceCfgFilterHelper.canReserveBillIds(group, ids, entity, op);
        // Bills that the config filter rejects are never looked up in the transfer table.
        if (allowed.isEmpty()) {
            return result;
        }
        // Only bills that have at least one transfer row for this entity end up in the result.
        // Duplicates collapse in the set, and each id is stored as a Long.
        for (DynamicObject trans : QueryServiceHelper.query("msmod_reservetrans", "billid",
                new QFilter("billid", "in", allowed).and("transbill", "=", entity).toArray())) {
            result.add(trans.getLong("billid"));
        }
        return result;
    }

    /** 按 fid 顺序执行一批 SQL（每组参数最后一个为 fid） */
    public static void executeBatchRecordSql(Map<Long, Object[]> paramsMap, String sql, DBRoute route) {
        if (paramsMap == null || paramsMap.isEmpty()) {
            return;
        }
        // The parameter arrays are handed to BalanceHelper for ordering before the batch runs; the
        // map keys themselves are not used.
        DB.executeBatch(route, sql, BalanceHelper.sortSqlParamList(new ArrayList<>(paramsMap.values())));
    }

    /** 明细供应行所属的总量行（总量维度值相同），未启用总量预留时为空 */
    public static Map<Long, Long> getAggInvMap(String bal, List<Long> invIds, Object option) {
        Map<Long, Long> result = new HashMap<>(invIds.size());
        // Returns an empty map when aggregate reservation is off or there are no ids.
        if (!ReserveAggregateHelper.isAggregate() || invIds.isEmpty()) {
            return result;
        }
        List<String> aggFields = ReserveAggregateHelper.getAggregateField();
        ColsMap balCols = ColsMapHelper.findBillColMaps(bal, "msmod_std_inv_field");
        ColsMap aggCols = ColsMapHelper.findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field");
        StringBuilder balSelect = new StringBuilder("id");
        StringBuilder aggSelect = new StringBuilder("id");
        for (String field : aggFields) {
            // Both queries alias each mapped column to the standard field name, so rows from the
            // two entities can be compared field by field.
            balSelect.append(',').append(balCols.getByBalCol(field)).append(" as ").append(field);
            aggSelect.append(',').append(aggCols.getByBalCol(field)).append(" as ").append(field);
        }
        // All aggregate rows are loaded with no filter, and each supply row is compared against
        // them in memory.
        List<DynamicObject> aggRows = QueryServiceHelper.query("msmod_reserveaggre", aggSelect.toString(), null);
        for (DynamicObject inv : QueryServiceHelper.query(bal, balSelect.toString(),
                new QFilter("id", "in", invIds).toArray())) {
            for (DynamicObject agg : aggRows) {
                boolean same = true;
                for (String field : aggFields) {
                    // Values are compared as strings, so two nulls match ("null" equals "null"),
                    // and Long 1 matches Integer 1.
                    same &= String.valueOf(inv.get(field)).equals(String.valueOf(agg.get(field)));
                }
                if (same) {
                    // The first matching aggregate row wins. A supply row with no match is absent
                    // from the result.
                    result.put(inv.getLong("id"), agg.getLong("id"));
                    break;
                }
            }
        }
        return result;
    }
}
