/*
 * Runs reservation for demand bills and walks BOTP links between bills. A ReserveContext is built
 * per bill, and compute runs each strategy of its scheme, in seq order, over the bill's entry
 * parameters; the shared parameter objects collect the per-entry results. validateBillResult then
 * rolls those results up into a bill status, and handleBillResult turns them into reserve records
 * through ReserveRecordHandler. Auto reserve repeats this per bill, each in its own transaction;
 * prediction stops before any record is written. The BOTP methods trace upstream bills and
 * entries, and can hold back bills whose upstream bills already carry reserve records.
 */
package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.record.ReserveRecordHelper;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;
import kd.mpscmm.msbd.reserve.business.strategy.StrategyEngine;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;

/**
 * 预留引擎：按需求单的预留方案逐个执行预留策略（每个策略是一种预留办法，分录取预留量最大的一种），
 * 汇总结果并生成预留记录；以及自动预留、BOTP 上游预留的检查与上下游追溯。
 */
public class ReserveHelper {

    private ReserveHelper() {
    }

    /** 预留一张需求单（需求数量为分录的全部数量） */
    public static BillReserveResult reserveBill(DynamicObject bill) {
        // No transaction of its own and no look at existing reserve records, so the full entry
        // quantity is reserved again.
        ReserveContext context = new ReserveContext(bill, ReserveAggregateHelper.getAggregateConfig());
        BillReserveResult result = compute(context, false);
        validateBillResult(result);
        handleBillResult(result, context);
        return result;
    }

    /** 在独立事务中预留一张业务单据，只预留分录尚未预留的数量；失败时回滚本次预留 */
    public static BillReserveResult reserveOneBill(DynamicObject bill) {
        // requiresNew gives the bill a transaction apart from the caller's. A runtime error marks
        // it for rollback before the handle closes and is then rethrown, so only this bill's work
        // is undone.
        try (TXHandle tx = TX.requiresNew("ReserveHelper.reserveOneBill")) {
            try {
                ReserveContext context = new ReserveContext(bill, ReserveAggregateHelper.getAggregateConfig());
                BillReserveResult result = compute(context, true);
                validateBillResult(result);
                handleBillResult(result, context);
                return result;
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** 整单结果：分录全部预留为全部，有预留数量为部分，否则失败 */
    public static void validateBillResult(BillReserveResult result) {
        // An empty entry list starts as not-all, so a bill with no entries to reserve ends as
        // Failed. Example: entries Full and Part (5 reserved) give all=false and any=true, so the
        // bill is PartSuccess.
        boolean all = !result.getEntryResultList().isEmpty();
        boolean any = false;
        for (EntryReserveResult entryResult : result.getEntryResultList()) {
            if (ReserveResultType.FullSuccess != entryResult.getReserveResultType()) {
                all = false;
            }
            if (entryResult.getReservedBaseQty().signum() > 0) {
                any = true;
            }
        }
        result.setReserveResultType(all ? ReserveResultType.FullSuccess
                : any ? ReserveResultType.PartSuccess : ReserveResultType.Failed);
    }

    /** 按结果生成预留记录（总量预留时记到总量行），占用余额表 */
    public static void handleBillResult(BillReserveResult result, ReserveContext context) {
        // Called once per bill, before any record is built.
        ReserveRecordHelper.initSelectInfo();
        List<DynamicObject> records = new ArrayList<>(8);
        for (EntryReserveResult entryResult : result.getEntryResultList()) {
            List<StdInvResult> stdInvs = entryResult.getStdInvResultList();
            // Entries with no matched inventory rows yield no records.
            if (stdInvs.isEmpty()) {
                continue;
            }
            Map<Long, Integer> expireMap = ReserveRecordHelper.getInventoryExpireMap(stdInvs, null);
            // The aggregate flag picks aggregate-line records; otherwise detail records are built,
            // and these also take supplier info for the same inventory rows.
            if (context.isAggregate()) {
                ReserveRecordHelper.createAggregateReserveRecord(entryResult, context, records, stdInvs, expireMap);
            } else {
                ReserveRecordHelper.createDetailReserveRecord(entryResult, context, records, stdInvs,
                        ReserveRecordHelper.getSupInfoMap(stdInvs), expireMap);
            }
        }
        // All records of the bill are written together, after every entry is handled.
        ReserveRecordHandler.createReserveRecord(records);
    }

    public static OperationResult autoReserve(String billName, DynamicObject[] bills) {
        return autoReserve(billName, bills, null);
    }

    /**
     * 自动预留：逐单预留（各自独立事务）。一单出错不影响其他单，结果失败并带出错信息；
     * 未全部预留的分录记入提示信息。custParams 为调用方的自定义参数，预留本身不用
     */
    public static OperationResult autoReserve(String billName, DynamicObject[] bills, Map<String, String> custParams) {
        OperationResult result = new OperationResult();
        StringBuilder msg = new StringBuilder();
        // Filled with bill number, entry seq and the entry's error text.
        String entryTip = ResManager.loadKDString("%1$s第%2$s行：%3$s", "ReserveHelper_0", "mpscmm-mscommon-reserve");
        for (DynamicObject bill : bills) {
            String billNo = RequestBillHelper.getBillNo(bill);
            try {
                // A thrown error has already rolled back this bill's transaction when it lands in
                // the catch below; earlier bills keep their reservations.
                BillReserveResult billResult = reserveOneBill(bill);
                for (EntryReserveResult entryResult : billResult.getEntryResultList()) {
                    if (ReserveResultType.FullSuccess != entryResult.getReserveResultType()
                            && entryResult.getErrorMsg() != null && !entryResult.getErrorMsg().isEmpty()) {
                        msg.append(String.format(entryTip, billNo, entryResult.getSeq(), entryResult.getErrorMsg()));
                    }
                }
                // A bill counts as a success id whenever no exception escaped, even if some
                // entries reserved only part or nothing.
                result.getSuccessPkIds().add(bill.getPkValue());
            } catch (RuntimeException e) {
                // One failing bill marks the whole result failed, yet the loop goes on with the
                // next bill.
                result.setSuccess(false);
                msg.append(billNo).append('：').append(e.getMessage());
            }
        }
        if (msg.length() > 0) {
            result.setMessage(msg.toString());
        }
        return result;
    }

    /** 预测：只计算可预留结果，不生成预留记录 */
    public static List<BillReserveResult> autoReservePredict(String billName, DynamicObject[] bills) {
        List<BillReserveResult> results = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // Existing reservations are read, so the prediction shows only what is still open, but
            // handleBillResult is not called, so nothing is stored.
            BillReserveResult result = compute(new ReserveContext(bill, ReserveAggregateHelper.getAggregateConfig()), true);
            validateBillResult(result);
            results.add(result);
        }
        return results;
    }

    /** 只计算需求单按上下文可预留的结果（不生成记录） */
    public static BillReserveResult calculate(ReserveContext context) {
        return compute(context, false);
    }

    /**
     * 执行方案的策略。withReserved 时分录已有预留记录的数量作默认预占量：已全部预留的分录不再预留，其余只预留差额
     */
    private static BillReserveResult compute(ReserveContext context, boolean withReserved) {
        DynamicObject bill = context.getBill();
        BillReserveResult result = new BillReserveResult();
        result.setBillId(context.getBillId());
        result.setBillNo(context.getBillNo());
        List<RequestBillEntryParam> params = new ArrayList<>(8);
        for (DynamicObject entry : bill.getDynamicObjectCollection(getEntryKey(context))) {
            // base_qty is read through the bill's field mapping; an unmapped or missing field
            // gives zero.
            BigDecimal all = context.getAllQty(entry, "base_qty");
            QtyStore reserved = new QtyStore();
            if (withReserved) {
                for (DynamicObject record : ReserveRecordHandler.getReserveData(context.getBillId(),
                        RequestBillHelper.getEntryId(bill, entry))) {
                    reserved.addLockBaseQty(record.getBigDecimal("base_qty"));
                    reserved.addLockQty(record.getBigDecimal("qty"));
                    reserved.addLockQty2end(record.getBigDecimal("qty2nd"));
                }
            }
            // Entries with no positive demand, or already fully reserved, get no parameter and so
            // no result. Example: demand 10 with 10 reserved is skipped; with 4 reserved it goes
            // on, seeded with the 4 already locked.
            if (all.signum() <= 0 || reserved.getLockBaseQty().compareTo(all) >= 0) {
                continue;
            }
            RequestBillEntryParam param = RequestBillEntryParam.getInstance(entry);
            param.initQtyStore(reserved);
            params.add(param);
        }
        DynamicObject scheme = context.getScheme();
        if (scheme != null) {
            // Strategies run in seq order; rows without a strategy reference are skipped.
            for (DynamicObject strategyRow : SchemeHelper.sortCollectionByField(
                    scheme.getDynamicObjectCollection("strategy_entry"), "seq")) {
                DynamicObject strategyRef = strategyRow.getDynamicObject("strategy");
                if (strategyRef == null) {
                    continue;
                }
                DynamicObject strategy = BusinessDataServiceHelper.loadSingleFromCache(strategyRef.getPkValue(),
                        "msmod_reserve_strategy");
                // Each strategy gets a fresh list, so list changes made by one do not reach the
                // next. The parameter objects are shared, so results build up across strategies.
                StrategyEngine.execute(context, new ArrayList<>(params), strategy);
            }
        }
        for (RequestBillEntryParam param : params) {
            EntryReserveResult entryResult = param.getResult();
            // A failed entry without its own message gets a default: no scheme found, or no usable
            // inventory when a scheme existed.
            if (ReserveResultType.Failed == entryResult.getReserveResultType()
                    && (entryResult.getErrorMsg() == null || entryResult.getErrorMsg().isEmpty())) {
                entryResult.setErrorMsg(scheme == null ? ResManager.loadKDString("没有可用的预留方案。", "ReserveHelper_1",
                        "mpscmm-mscommon-reserve") : ResManager.loadKDString("未找到可用库存。", "StrategyEngine_0",
                        "mpscmm-mscommon-reserve"));
            }
            result.getEntryResultList().add(entryResult);
        }
        return result;
    }

    /** 需求单的分录：标准需求单为 bill_entry，业务单据取标准需求单映射的 bill_entry，否则单据的第一个分录 */
    public static String getEntryKey(ReserveContext context) {
        // Standard bill first, then the mapped entry key, then the first entry type in the bill's
        // metadata, and "billentry" as the last resort.
        DynamicObject bill = context.getBill();
        String billName = bill.getDataEntityType().getName();
        if (RequestBillHelper.STD_REQUEST_BILL.equals(billName)) {
            return "bill_entry";
        }
        ColsMap colsMap = ColsMapHelper.findBillColMap(billName, RequestBillHelper.STD_REQUEST_BILL);
        if (colsMap != null && colsMap.getByBalCol("bill_entry") != null) {
            return colsMap.getByBalCol("bill_entry");
        }
        // Takes the first EntryType in the iteration order of the entity map.
        for (Map.Entry<String, EntityType> entity : EntityMetadataCache.getDataEntityType(billName).getAllEntities().entrySet()) {
            if (entity.getValue() instanceof EntryType) {
                return entity.getKey();
            }
        }
        return "billentry";
    }

    /** 高热预留准备表（msmod_reserve_bal_sp）中未合并的预留数量加到查询结果的预留数量上 */
    public static void mergeQtyForHighHot(String bal, DynamicObjectCollection col) {
        // A null or empty collection is left as is.
        if (col == null || col.isEmpty()) {
            return;
        }
        Set<Object> ids = new HashSet<>(col.size());
        for (DynamicObject row : col) {
            ids.add(row.get("id"));
        }
        DynamicObjectCollection spRows = QueryServiceHelper.query("msmod_reserve_bal_sp", "invid,baseqty,qty,qty2nd",
                new QFilter("invid", "in", ids).and("balancename", "=", bal).toArray());
        if (spRows.isEmpty()) {
            return;
        }
        ColsMap colsMap = ColsMapHelper.findBillColMaps(bal, "msmod_std_inv_field");
        // Each pair links a standard inventory field to its staging column; the column map turns
        // the first into this balance table's field.
        String[][] cols = {{"reserve_base_qty", "baseqty"}, {"reserve_qty", "qty"}, {"reserve_qty2nd", "qty2nd"}};
        for (DynamicObject row : col) {
            for (DynamicObject sp : spRows) {
                // Every staging row for the same inventory id is added, so several pending rows
                // all add to one row.
                if (sp.getLong("invid") != row.getLong("id")) {
                    continue;
                }
                for (String[] c : cols) {
                    String lockField = colsMap.getByBalCol(c[0]);
                    // Fields with no mapping, or absent from the queried row, are left unchanged.
                    if (lockField != null && row.containsProperty(lockField)) {
                        row.set(lockField, row.getBigDecimal(lockField).add(sp.getBigDecimal(c[1])));
                    }
                }
            }
        }
    }

    /** 单据的上游单据已有预留记录时的提示，没有时为 null */
    public static String checkBOTPExitReserveRecord(String billName, long billId) {
        // Looks at every upstream level, not just the direct source bill.
        Set<Object> srcIds = getBotpLinkBillIds(billName, new Long[] {billId});
        if (srcIds.isEmpty()) {
            return null;
        }
        // Only records with remaining base_qty above zero count, so fully released records do not
        // block.
        boolean exists = QueryServiceHelper.exists(ReserveRecordHelper.RESERVE_RECORD,
                new QFilter("bill_id", "in", srcIds).and("base_qty", ">", BigDecimal.ZERO).toArray());
        return exists ? ResManager.loadKDString("上游单据已存在预留记录，不允许重复预留。", "ReserveHelper_2",
                "mpscmm-mscommon-reserve") : null;
    }

    /** 上游单据没有预留记录的单据 */
    public static Set<Long> filterNoBOTPReserveBill(String billName, Set<Long> billIdSet) {
        // Keeps the input order of the ids that pass.
        Set<Long> result = new LinkedHashSet<>(billIdSet.size());
        for (Long billId : billIdSet) {
            if (checkBOTPExitReserveRecord(billName, billId) == null) {
                result.add(billId);
            }
        }
        return result;
    }

    /** 上游单据没有预留记录的单据，其余的提示记入 tipSb */
    public static DynamicObject[] filterValidateReserveBills(String billName, DynamicObject[] bills, StringBuilder tipSb) {
        List<DynamicObject> result = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            String msg = checkBOTPExitReserveRecord(billName, bill.getLong("id"));
            if (msg == null) {
                result.add(bill);
            } else {
                // Bill number and message are appended directly to the caller's builder.
                tipSb.append(RequestBillHelper.getBillNo(bill)).append('：').append(msg);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** 单据经 BOTP 关联的全部上游单据 id（逐级向上） */
    public static Set<Object> getBotpLinkBillIds(String formId, Long[] billIds) {
        // Breadth-first: each pass asks for the direct sources of the current level's bills,
        // grouped by form, and those sources become the next level.
        Set<Object> result = new LinkedHashSet<>(16);
        Map<String, Set<Long>> level = new HashMap<>(2);
        level.put(formId, new LinkedHashSet<>(java.util.Arrays.asList(billIds)));
        Set<String> seen = new HashSet<>(16);
        while (!level.isEmpty()) {
            Map<String, Set<Long>> next = new HashMap<>(4);
            for (Map.Entry<String, Set<Long>> entry : level.entrySet()) {
                for (List<BFRow> rows : BFTrackerServiceHelper.findDirtSourceBills(entry.getKey(),
                        entry.getValue().toArray(new Long[0])).values()) {
                    for (BFRow row : rows) {
                        BFRowId src = row.getSId();
                        TableDefine table = TableDefine.byId(src.getTableId());
                        // The seen key joins entity number and bill id, so each upstream bill is
                        // added and expanded once, which also ends loops in the links. Rows whose
                        // table id does not resolve are skipped.
                        if (table != null && seen.add(table.getEntityNumber() + src.getBillId())) {
                            result.add(src.getBillId());
                            next.computeIfAbsent(table.getEntityNumber(), k -> new LinkedHashSet<>(8)).add(src.getBillId());
                        }
                    }
                }
            }
            // The loop ends once a level finds no new source bills.
            level = next;
        }
        return result;
    }

    /** 单据分录追溯的全部上游分录 id（按分录 id） */
    public static Map<Object, List<Object>> getBotpUpPath4EntryId(String formId, String entryName, Long[] entryIds,
            Long[] billIds) {
        Map<Object, List<Object>> result = new HashMap<>(entryIds.length);
        // One link-up node per requested entry; its source tree is flattened into one id list.
        for (BFRowLinkUpNode node : BFTrackerServiceHelper.loadLinkUpNodes(formId, entryName, billIds, entryIds, null)) {
            List<Object> srcEntryIds = new ArrayList<>(4);
            collectUp(node, srcEntryIds);
            result.put(node.getRowId().getEntryId(), srcEntryIds);
        }
        return result;
    }

    /**
     * Depth-first: each source entry is listed before its own sources. For a chain C to B to A,
     * starting at C gives [B, A].
     */
    private static void collectUp(BFRowLinkUpNode node, List<Object> srcEntryIds) {
        for (Map.Entry<BFRowId, BFRowLinkUpNode> src : node.getSNodes().entrySet()) {
            srcEntryIds.add(src.getKey().getEntryId());
            collectUp(src.getValue(), srcEntryIds);
        }
    }

    /** 各单据按各自的查询字段查询给出 id 的数据，合为一个数据集 */
    public static DataSet queryObjData(String algoKey, Map<String, Set<Object>> idsByForm, Map<String, String> selectByForm) {
        // Stays null when no form in idsByForm has a select string.
        DataSet result = null;
        for (Map.Entry<String, Set<Object>> entry : idsByForm.entrySet()) {
            String select = selectByForm.get(entry.getKey());
            if (select == null) {
                continue;
            }
            DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entry.getKey(), select,
                    new QFilter("id", "in", entry.getValue()).toArray(), null);
            // Each form's data set is unioned onto the running result in map order.
            result = result == null ? dataSet : result.union(dataSet);
        }
        return result;
    }
}
