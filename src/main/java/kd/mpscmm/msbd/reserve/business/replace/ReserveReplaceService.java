/*
 * Performs reserve transfers, reverses them and compensates them when they are left unfinished. A
 * forward transfer goes through ReserveService. A reversal unlocks and deletes the records that
 * were transferred in, removes the transfer links and the end-release records, and can lock the
 * source records again. It returns SQL batches that add the quantities back to those source
 * records. The polling task picks up REPLACE and UNREPLACE operation rows older than one hour and
 * undoes or redoes them.
 */
package kd.mpscmm.msbd.reserve.business.replace;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * 预留转移服务：转移、反转移（撤销转移：转入记录删除，转出记录加回数量并重新占用）及其补偿
 */
public class ReserveReplaceService {

    /**
     * Parameters are base qty, qty, secondary qty and the record id; the deltas are added to the
     * current values.
     */
    private static final String ADD_BACK_SQL =
            "update t_msmod_reserverecord set f_base_qty = f_base_qty + ?, f_qty = f_qty + ?, f_qty2nd = f_qty2nd + ? where fid = ?";

    private ReserveReplaceService() {
    }

    public static Set<Object> getReserveReplaceRealIdSet(String group, String entity, Set<Object> billIds, String op) {
        return ReserveReplaceHelper.getReserveReplaceRealIdSet(group, entity, billIds, op);
    }

    /** 补偿：超过一小时仍在的转移操作记录（REPLACE/UNREPLACE）按类型撤销或重做，然后删除 */
    public static void reserveReplacePollingTask() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Only rows created more than one hour before now are treated as unfinished.
        cal.add(Calendar.HOUR_OF_DAY, -1);
        for (DynamicObject op : QueryServiceHelper.query("msmod_release_op", "id,billname,optype,idlist_tag",
                new QFilter("createdate", "<", cal.getTime()).and("optype", "in", new String[] {"REPLACE", "UNREPLACE"}).toArray())) {
            // idlist_tag holds a JSON array of bill ids, which is parsed as Longs.
            Set<Object> ids = new LinkedHashSet<>(JSON.parseArray(op.getString("idlist_tag"), Long.class));
            if ("REPLACE".equals(op.getString("optype"))) {
                // A REPLACE left behind is undone.
                reserveReplaceRollBack(op.getString("billname"), ids);
            } else {
                // An UNREPLACE left behind is undone by transferring again.
                unReserveReplaceRollBack(op.getString("billname"), ids);
            }
            // Each operation row is deleted right after its own compensation, so a failure
            // part-way leaves the remaining rows for the next run.
            DeleteServiceHelper.delete("msmod_release_op", new QFilter("id", "=", op.getLong("id")).toArray());
        }
    }

    public static void dealReserveReplace(String billName, Set<Object> billIds) {
        ReserveService.reserveReplace(billName, new ArrayList<>(billIds));
    }

    /** 撤销转移 */
    public static void reserveReplaceRollBack(String billName, Set<Object> billIds) {
        // Uses the scm route and relocks the source records.
        for (Object[] batch : unReserveRecordReplace(billIds, billName, new DBRoute("scm"), true)) {
            // Each batch is {route, SQL, parameter map}, in the layout built by
            // unReserveRecordReplace.
            ReserveReplaceHelper.executeBatchRecordSql(castParams(batch[2]), (String) batch[1], (DBRoute) batch[0]);
        }
    }

    public static void dealUnReserveReplace(String billName, Set<Object> billIds) {
        reserveReplaceRollBack(billName, billIds);
    }

    /** 撤销反转移：重新转移 */
    public static void unReserveReplaceRollBack(String billName, Set<Object> billIds) {
        dealReserveReplace(billName, billIds);
    }

    /** 余额更新的正向操作：单据配置了预留转移服务时转移预留 */
    public static void dealStockInfo(BalanceUpdateArgs args) {
        String entity = args.getCtx().getEntityNumber();
        // Bills the ReserveReplace service config does not allow are dropped; nothing runs when
        // none remain.
        Set<Object> ids = getReserveReplaceIds(entity, args.getCtx().getBillIds(), args.getCtx().getOp());
        if (!ids.isEmpty()) {
            dealReserveReplace(entity, ids);
        }
    }

    private static Set<Object> getReserveReplaceIds(String entity, Set<Object> billIds, String op) {
        Long[] ids = new Long[billIds.size()];
        int i = 0;
        for (Object id : billIds) {
            ids[i++] = Long.valueOf(id.toString());
        }
        // Unlike ReserveReplaceHelper, this does not check the transfer table.
        return new LinkedHashSet<>(kd.mpscmm.msbd.reserve.business.ReserveServiceCfgFilterHelper.canReserveBillIds(
                "ReserveReplace", ids, entity, op));
    }

    /**
     * 撤销单据的转移：转入的预留记录解除占用并删除，转移关系与转出记录的终止释放记录删除。
     * 返回待执行的 SQL 批：{路由, SQL, 按转出记录 id 的参数}，把数量加回转出记录；withLock 时同时重新占用转出记录的余额
     */
    public static List<Object[]> unReserveRecordReplace(Set<Object> billIds, String entity, DBRoute route, boolean withLock) {
        List<Object[]> result = new ArrayList<>(2);
        // Transfer rows link a source record (bf) to the record created by the transfer (af).
        List<DynamicObject> transRows = QueryServiceHelper.query("msmod_reservetrans", "id,billid,bfrecordid,afrecordid,billentryid",
                new QFilter("billid", "in", billIds).and("transbill", "=", entity).toArray());
        // With no transfer rows, nothing is deleted and no SQL batch is returned.
        if (transRows.isEmpty()) {
            return result;
        }
        List<Object> afIds = new ArrayList<>(transRows.size());
        // Each target maps to one source. Several targets may map to the same source, and their
        // quantities are summed for it.
        Map<Long, Long> afToBf = new HashMap<>(transRows.size());
        for (DynamicObject trans : transRows) {
            afIds.add(trans.getLong("afrecordid"));
            afToBf.put(trans.getLong("afrecordid"), trans.getLong("bfrecordid"));
        }
        Map<Long, Object[]> addBack = new HashMap<>(afIds.size());
        List<DynamicObject> relock = new ArrayList<>(afIds.size());
        for (DynamicObject after : kd.bos.servicehelper.BusinessDataServiceHelper.load("msmod_reserve_record",
                "id,base_qty,qty,qty2nd", new QFilter("id", "in", afIds).toArray())) {
            Long bfId = afToBf.get((Long) after.getPkValue());
            Object[] params = addBack.get(bfId);
            // The first target of a source starts that source's parameters at zero. For example,
            // targets holding 4 and 6 base qty give the source +10.
            if (params == null) {
                params = new Object[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, bfId};
                addBack.put(bfId, params);
            }
            params[0] = ((BigDecimal) params[0]).add(after.getBigDecimal("base_qty"));
            params[1] = ((BigDecimal) params[1]).add(after.getBigDecimal("qty"));
            params[2] = ((BigDecimal) params[2]).add(after.getBigDecimal("qty2nd"));
            // Each target is turned into a balance record so its reservation can be reversed.
            DynamicObject lock = ReserveRecordHandler.toBalRecord(after, BigDecimal.ONE);
            relock.add(lock);
        }
        // Target reservations are released as negative balance records before the targets are
        // deleted.
        ReserveRecordHandler.releaseReserveRecord(negate(relock));
        DeleteServiceHelper.delete("msmod_reserve_record", new QFilter("id", "in", afIds).toArray());
        // Transfer links and the end-release records of these bills are deleted too, so a later
        // transfer starts clean.
        DeleteServiceHelper.delete("msmod_reservetrans", new QFilter("billid", "in", billIds).and("transbill", "=", entity).toArray());
        DeleteServiceHelper.delete("msmod_release_record", new QFilter("billid", "in", billIds).and("bill_obj", "=", entity)
                .and("release_type", "=", "endrelease").toArray());
        if (withLock) {
            List<DynamicObject> bfLock = new ArrayList<>(addBack.size());
            for (DynamicObject before : kd.bos.servicehelper.BusinessDataServiceHelper.load("msmod_reserve_record",
                    "id,base_qty,qty,qty2nd", new QFilter("id", "in", addBack.keySet()).toArray())) {
                Object[] params = addBack.get((Long) before.getPkValue());
                // The loaded source is set to the added-back amounts, not its full quantity, so
                // only the returned amount is locked again.
                before.set("base_qty", params[0]);
                before.set("qty", params[1]);
                before.set("qty2nd", params[2]);
                bfLock.add(ReserveRecordHandler.toBalRecord(before, BigDecimal.ONE));
            }
            ReserveRecordHandler.releaseReserveRecord(bfLock);
        }
        // The add-back SQL is returned for the caller to run, not executed here. It is returned
        // even when addBack is empty.
        result.add(new Object[] {new DBRoute("scm"), ADD_BACK_SQL, addBack});
        return result;
    }

    /**
     * Builds a copy of the balance records with the sign turned negative.
     */
    private static List<DynamicObject> negate(List<DynamicObject> records) {
        List<DynamicObject> result = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            result.add(ReserveRecordHandler.toBalRecord(record, BigDecimal.ONE.negate()));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, Object[]> castParams(Object params) {
        return (Map<Long, Object[]>) params;
    }
}
