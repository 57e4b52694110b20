/*
 * Static entry points for stock reservation: creating reserve records for demand bills, releasing
 * and un-releasing them, removing them, moving them between bills, and querying available supply.
 * Many methods first tag the current request in ThreadCache with an operation name and type, open
 * a trace span or a new transaction, and then delegate to helpers such as ReserveHelper,
 * ReserveRecordHandler and ReleaseHelper. Releases are tracked as msmod_release_record rows, and a
 * failed un-release or removal leaves an msmod_release_op row of type RELEASE, UNRELEASE, UNAUTORE
 * or REMOVE. reservePollingTask replays those rows once they are older than the previous full
 * hour. Several paths also write quantity changes with batched SQL on the scm route, pairing
 * reserve-record updates with lock-quantity updates on balance tables.
 */
package kd.mpscmm.msbd.reserve.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.ReleaseHelper;
import kd.mpscmm.msbd.reserve.business.RequestBillHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.mpscmm.msbd.reserve.business.ReserveServiceCfgFilterHelper;
import kd.mpscmm.msbd.reserve.business.check.NegativeChecker;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.decision.DecisionTreeHelper;
import kd.mpscmm.msbd.reserve.business.decision.Node;
import kd.mpscmm.msbd.reserve.business.decision.NodeResultHelper;
import kd.mpscmm.msbd.reserve.business.decision.SolutionFinder;
import kd.mpscmm.msbd.reserve.business.decision.TreeFactory;
import kd.mpscmm.msbd.reserve.business.decision.evaluator.SolutionFinderFactory;
import kd.mpscmm.msbd.reserve.business.helper.AutoTaskHelper;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.helper.FeatureOpDataHelper;
import kd.mpscmm.msbd.reserve.business.helper.ReserveLogHelper;
import kd.mpscmm.msbd.reserve.business.helper.ReserveOpLogHelper;
import kd.mpscmm.msbd.reserve.business.helper.ReserveReplaceHelper;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;
import kd.mpscmm.msbd.reserve.business.record.ReleaseRecordHelper;
import kd.mpscmm.msbd.reserve.business.record.ReserveRecordHelper;
import kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceService;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;
import kd.mpscmm.msbd.reserve.common.util.ErrorInfoUtils;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * The class holds only static members, so callers reach reservation, release, removal, replacement
 * and inventory queries without creating an instance.
 */
@SdkDeprecated
public class ReserveService {
    private static final Log logger = LogFactory.getLog(ReserveService.class);

    /**
     * 预留需求解析ID
     */
    private static final String RESBILLNUMBER = "bill_id";

    /**
     * 预留供应解析ID
     */
    private static final String SUPBILLNUMBER = "bal_id";

    /**
     * 预留对象解析
     */
    private static final String OBJBILLNUMBER = "reserveobj";

    /**
     * These are the three keys that getReserveRecord and reserveRemoveBySourceObj accept.
     * getQfilter also uses the key directly as the msmod_reserve_record field it filters ids on,
     * so a value added here must name a field of that entity.
     */
    private static final List<String> billNumberList = new ArrayList<>(Arrays.asList(RESBILLNUMBER, SUPBILLNUMBER, OBJBILLNUMBER));

    /**
     * Route for the scm database, used by the two un-release rollback methods for their batched
     * SQL and by removeAllReserveByBill for replacement reversal.
     */
    private static final DBRoute scmRoute = new DBRoute("scm");

    /**
     * Reserves one demand bill as an automatic reservation. It logs the entity name and id (and
     * the whole object at debug level), tags the thread with operation name Extension and type
     * autoreserve, and returns ReserveHelper.reserveOneBill's result unchanged.
     */
    public static BillReserveResult reserveByBill(DynamicObject originalRequestBill) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveByBill")) {
            logger.info("Reverse: " + originalRequestBill.getDynamicObjectType().getName() + ", id: " + originalRequestBill.getPkValue());
            if (logger.isDebugEnabled()) {
                logger.debug(originalRequestBill.toString());
            }

            // Both tags are overwritten rather than set only when absent, so an operation name set
            // earlier by the caller is replaced.
            ThreadCache.put("ReserveOpName", "Extension");
            ThreadCache.put("ReserveOpType", "autoreserve");

            return ReserveHelper.reserveOneBill(originalRequestBill);
        }
    }

    /**
     * Reserves each bill in list order through reserveByBill and serialises the result list with
     * fastjson. An exception on one bill ends the loop, and no result is returned for the bills
     * already reserved.
     */
    public static String reserveByBills(List<DynamicObject> originalRequestBillList) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveByBills")) {
            List<BillReserveResult> resultList = new ArrayList<>(originalRequestBillList.size());
            originalRequestBillList.forEach(originalRequestBill -> resultList.add(reserveByBill(originalRequestBill)));
            return JSON.toJSONString(resultList);
        }
    }

    /**
     * 外部插入预留记录
     *
     * @param records
     */
    public static void createReserveRecord(Collection<DynamicObject> records) {
        // Inserts externally built reserve records by delegating to ReserveRecordHandler inside a
        // trace span. Unlike the release methods below, it sets no ThreadCache tags.
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "createReserveRecord")) {
            ReserveRecordHandler.createReserveRecord(records);
        }
    }

    /**
     * 预留释放需求量反写
     *
     * @param releaseDatas
     */
    public static void reserveReleaseQty(List<DynamicObject> releaseDatas) {
        // Tags the thread as Extension with type release2 before ReserveRecordHandler writes the
        // released quantities back.
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveReleaseQty")) {
            ThreadCache.put("ReserveOpName", "Extension");
            ThreadCache.put("ReserveOpType", "release2");
            ReserveRecordHandler.reserveReleaseQty(releaseDatas);
        }
    }


    /**
     * Converts each parameter map into an msmod_release_record object (with no entry collection
     * name) and releases them through reserveReleaseQty, so the same Extension / release2 tags
     * apply.
     */
    public static void reserveReleaseBatch(Collection<Map<String, Object>> params) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveBatch")) {
            reserveReleaseQty(RequestBillHelper.getDynamic4Map(params, "msmod_release_record", null));
        }
    }

    /**
     * Reverses releases described by parameter maps. The maps become msmod_release_record objects
     * and are passed to unDoReserveReleaseQty with the flag true, after the thread is tagged as
     * Extension with type unrelease2.
     */
    public static void unDoReserveReleaseBatch(Collection<Map<String, Object>> params) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "unDoReserveReleaseBatch")) {
            ThreadCache.put("ReserveOpName", "Extension");
            ThreadCache.put("ReserveOpType", "unrelease2");
            ReserveRecordHandler.unDoReserveReleaseQty(RequestBillHelper.getDynamic4Map(params, "msmod_release_record", null), true);
        }
    }


    /**
     * 根据单据ID（来源）删除预留数据
     *
     * @param billId       单据ID
     * @param billEntryId  单据分录ID
     */
    public static void reserveRemove(Object billId, Object billEntryId) {
        // Keeps an operation name already set by the caller and falls back to Extension only when
        // none is present.
        if (ThreadCache.get("ReserveOpName") == null) {
            ThreadCache.put("ReserveOpName", "Extension");
        }
        // record remove log
        ThreadCache.put("ReserveOpType", "delete");

        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveRemove")) {
            logger.info("预留解除： billId=" + billId + ", billEntryId=" + billEntryId);
            // The removal runs in its own new transaction, so it commits or rolls back
            // independently of the caller. The empty string and false are passed to
            // reserveRemoveByBillId as they are.
            try (TXHandle tx = TX.requiresNew("reserveRemove")) {
                ReserveRecordHandler.reserveRemoveByBillId(billId, billEntryId, "", false);
            }
        }

    }

    /**
     * Reserves a standard request bill. A bill with no primary key (null or 0) first replaces any
     * stored std request bill that has the same bill_no or bill_id, and is saved through the save
     * operation. The stored copy is then reloaded, reduced by what is already reserved, reserved
     * by ReserveHelper.reserveBill, and deleted again unless auto_reserve is set.
     */
    public static BillReserveResult reserve(DynamicObject stdRequestBill) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserve")) {
            QFilter billNoFilter = new QFilter("bill_no", "=", stdRequestBill.get("bill_no"));
            QFilter billIdFilter = new QFilter("bill_id", "=", stdRequestBill.get("bill_id"));
            if (stdRequestBill.getPkValue() == null || (Long) stdRequestBill.getPkValue() == 0) {
                // The delete matches bill_no OR bill_id, so an earlier copy sharing either value
                // is removed before the new one is saved.
                DeleteServiceHelper.delete("msmod_std_request_bill", billNoFilter.or(billIdFilter).toArray());
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("key", "ReserveService.reserve");
                OperationResult saveResult = OperationServiceHelper.executeOperate(
                        "save", "msmod_std_request_bill", new DynamicObject[] {stdRequestBill}, operateOption);
                // A failed save stops here with the collected error text, so no reservation is
                // attempted on a bill that was not stored.
                if (!saveResult.isSuccess()) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "生成预留单失败：%1$s。", "ReserveService_0", "mpscmm-mscommon-reserve"),
                            ErrorInfoUtils.getErrorInfo(saveResult)));
                }
            }

            // The reload uses the same OR filter instead of the passed object, so reservation
            // works on the stored version. This includes bills that already had a primary key and
            // skipped the save.
            DynamicObject savedBIll = BusinessDataServiceHelper.loadSingleFromCache(
                    "msmod_std_request_bill", billNoFilter.or(billIdFilter).toArray());
            if (savedBIll == null) {
                throw new KDBizException(ResManager.loadKDString("获取标准需求单失败。", "ReserveService_1", "mpscmm-mscommon-reserve"));
            }
            // Entry quantities are reduced by existing reserve records before reserving, so only
            // the outstanding part is reserved. An entry that is already over-reserved throws
            // here.
            subtractReserved(savedBIll);
            BillReserveResult result = ReserveHelper.reserveBill(savedBIll);
            // The flag is read from the passed object, not the reloaded one. Without auto_reserve
            // the std request bill is deleted after reserving, but the reservation result is still
            // returned.
            if (!stdRequestBill.getBoolean("auto_reserve")) {
                DeleteServiceHelper.delete("msmod_std_request_bill", billNoFilter.or(billIdFilter).toArray());
            }
            return result;
        }
    }

    /**
     * 按指定的仓库列表预留
     *
     * @param stdRequestBill 标准需求单
     * @param warehouseList 指定的仓库列表
     * @param property 比较属性
     * @return 预留结果
     */
    public static BillReserveResult reserveWithWarehouseList(DynamicObject stdRequestBill,
                                                             List<Object> warehouseList, String property) {
        // Runs decision-tree reservation restricted to the given warehouses. The args map carries
        // the bill, warehouse list, comparison property and context into the tree built for the
        // context's scheme. The best-solution finder for that scheme picks a node, whose result is
        // validated, applied by handleBillResult, logged and returned.
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveWithWarehouseList")) {
            ReserveContext context = new ReserveContext(stdRequestBill,
                    ReserveAggregateHelper.getAggregateConfig());
            // These four keys are the arguments that newTree and find receive; the finder factory
            // gets only the scheme.
            Map<Object, Object> args = new HashMap<>(4);
            args.put("request_bill", stdRequestBill);
            args.put("warehouse_list", warehouseList);
            args.put("compare_property", property);
            args.put("context", context);
            TreeFactory treeFactory = DecisionTreeHelper.getTreeFactoryWithScheme(context.getScheme());
            Node root = treeFactory.newTree(args);
            Map<Object, Object> solutionFinderArgs = new HashMap<>(2);
            solutionFinderArgs.put("scheme", context.getScheme());
            SolutionFinder finder = SolutionFinderFactory.getBestSolutionFinder(solutionFinderArgs);
            Node bestSolutionNode = finder.find(root, args);
            BillReserveResult result = NodeResultHelper.getResult(bestSolutionNode);
            ReserveHelper.validateBillResult(result);
            ReserveHelper.handleBillResult(result, context);
            logger.info("预留结果： " + JSON.toJSONString(result));
            return result;
        }
    }

    /**
     * Calls reserve for each bill in iteration order and collects the results. An exception from
     * one bill propagates and discards the results gathered so far.
     */
    public static List<BillReserveResult> reserveBills(Collection<DynamicObject> requestBills) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveBills")) {
            logger.info("调用reserveBills: " + requestBills.size());
            List<BillReserveResult> result = new ArrayList<>(requestBills.size());
            for (DynamicObject bill : requestBills) {
                result.add(reserve(bill));
            }
            return result;
        }
    }

    /**
     * Builds msmod_std_request_bill objects, with bill_entry as the entry collection, from
     * parameter maps. It reserves them through reserveBills and serialises the list with
     * SerializationUtils.
     */
    public static String reserveBatch(Collection<Map<String, Object>> params) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveBatch")) {
            List<DynamicObject> requestBills = RequestBillHelper.getDynamic4Map(params, "msmod_std_request_bill", "bill_entry");
            return SerializationUtils.toJsonString(reserveBills(requestBills));
        }
    }

    /**
     * 预留数量减去已预留数
     *
     * @param stdRequestBill 标准需求单
     */
    public static void subtractReserved(DynamicObject stdRequestBill) {
        // For every entry of the bill, fetches the existing reserve records for that bill id and
        // entry id. When the handler returns a collection, the entry's three quantities are
        // reduced by the collection's totals; a null collection leaves the entry unchanged.
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "subtractReserved")) {
            DynamicObjectCollection requestEntryList = stdRequestBill.getDynamicObjectCollection("bill_entry");
            Object billId = RequestBillHelper.getBillId(stdRequestBill);

            for (int i = 0; i < requestEntryList.size(); i++) {
                DynamicObject entry = requestEntryList.get(i);
                Object billEntryId = RequestBillHelper.getEntryId(stdRequestBill, entry);
                DynamicObjectCollection recordList = ReserveRecordHandler.getReserveData(billId, billEntryId);
                if (recordList != null) {
                    setEntryQtyField(entry, recordList);
                }
            }
        }
    }

    /**
     * Subtracts reserved totals from an entry's base, unit and auxiliary quantities in place. It
     * refuses with an over-reservation error when any total exceeds its entry quantity. Example:
     * entry base_qty 10 with records of 3 and 4 gives a total of 7, so base_qty becomes 3. Records
     * totalling 12 would throw instead.
     */
    private static void setEntryQtyField(DynamicObject entry, DynamicObjectCollection recordList) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "setEntryQtyField")) {
            BigDecimal baseQty = (BigDecimal) entry.get("base_qty");
            BigDecimal qty = (BigDecimal) entry.get("qty");
            // The entry's auxiliary quantity is the field aux_qty, and it is compared with the
            // records' qty2nd total.
            BigDecimal qty2nd = (BigDecimal) entry.get("aux_qty");

            Map<String, BigDecimal> summaryQtyMap = getSummaryQtyMap(recordList);
            BigDecimal summaryBaseQty = summaryQtyMap.get("summaryBaseQty");
            BigDecimal summaryQty = summaryQtyMap.get("summaryQty");
            BigDecimal summaryQty2nd = summaryQtyMap.get("summaryQty2nd");

            // The check runs before any field is set, so a rejected entry keeps its values. An
            // equal total passes and leaves zero remaining.
            if (summaryBaseQty.compareTo(baseQty) > 0 ||
                    summaryQty.compareTo(qty) > 0 ||
                    summaryQty2nd.compareTo(qty2nd) > 0) {
                String msg = ResUtil.formatMsg(
                        ResManager.loadKDString("超额预留", "ReserveRecordHandler_5", "mpscmm-mscommon-reserve"),
                        "ReserveRecordHandler_5", new Object[0]);
                throw new KDBizException(msg);
            }

            BigDecimal avaBaseQty = baseQty.subtract(summaryBaseQty);
            BigDecimal avaQty = qty.subtract(summaryQty);
            BigDecimal avaQty2nd = qty2nd.subtract(summaryQty2nd);

            entry.set("base_qty", avaBaseQty);
            entry.set("qty", avaQty);
            entry.set("aux_qty", avaQty2nd);
        }
    }

    /**
     * Sums base_qty, qty and qty2nd over the records into a map keyed summaryBaseQty, summaryQty
     * and summaryQty2nd. An empty collection yields three zeros, so the entry keeps its full
     * quantities.
     */
    private static Map<String, BigDecimal> getSummaryQtyMap(DynamicObjectCollection recordList) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "getSummaryQtyMap")) {
            Map<String, BigDecimal> summaryQtyMap = new HashMap<>(3);

            BigDecimal summaryBaseQty = BigDecimal.ZERO;
            BigDecimal summaryQty = BigDecimal.ZERO;
            BigDecimal summaryQty2nd = BigDecimal.ZERO;

            for (DynamicObject record : recordList) {
                BigDecimal baseQty = record.getBigDecimal("base_qty");
                BigDecimal qty = record.getBigDecimal("qty");
                BigDecimal qty2nd = record.getBigDecimal("qty2nd");

                summaryBaseQty = summaryBaseQty.add(baseQty);
                summaryQty = summaryQty.add(qty);
                summaryQty2nd = summaryQty2nd.add(qty2nd);
            }

            summaryQtyMap.put("summaryBaseQty", summaryBaseQty);
            summaryQtyMap.put("summaryQty", summaryQty);
            summaryQtyMap.put("summaryQty2nd", summaryQty2nd);

            return summaryQtyMap;
        }
    }


    /**
     * Releases reservations of the given bills through ReleaseHelper with the ReleaseReserved
     * service key. It passes no operation name, false, and no entry ids; ids are passed on in the
     * caller's string form.
     */
    public static OperationResult doAuditReleaseReserve(String billName, String ids) {
        String releaseReserved = "ReleaseReserved";
        return ReleaseHelper.reserveReleaseByBill(billName, ids, null,
                releaseReserved, null, false, null);
    }

    /**
     * Same release as doAuditReleaseReserve, but it first registers a feature data collector with
     * a localized description and passes opName. dealReserveForInvCheck calls this with the
     * operation from the balance update context.
     */
    public static OperationResult doAuditReleaseReserveOp(String billName, String ids, String opName) {
        String desc = ResManager.loadKDString("出库预留释放服务", "ReserveServiceImpl_6", "mpscmm-mscommon-reserve");
        FeatureOpDataHelper.addReserveServiceDataCollector(desc);
        String releaseReserved = "ReleaseReserved";
        return ReleaseHelper.reserveReleaseByBill(billName, ids, null,
                releaseReserved, opName, false, null);
    }

    /**
     * Passes true and entryIds where doAuditReleaseReserve passes false and null. It also sets
     * operation name Extension when the thread has none yet.
     */
    public static OperationResult releaseReserve(String billName, String ids, String entryIds) {
        String releaseReserved = "ReleaseReserved";
        if (ThreadCache.get("ReserveOpName") == null) {
            ThreadCache.put("ReserveOpName", "Extension");
        }
        return ReleaseHelper.reserveReleaseByBill(billName, ids, null,
                releaseReserved, null, true, entryIds);
    }

    /**
     * Terminal release of positive reserve records in which the bills appear on the demand or the
     * supply side. Ids are optionally filtered by service config for opName, then each id is
     * locked with a distributed lock. Ids whose lock fails are named in the result message, and
     * the locked ids are released in a new transaction. Example: for ids 1, 2, 3 with 2 locked
     * elsewhere, bills 1 and 3 are released and the result fails with a message naming bill 2.
     */
    public static OperationResult terminalReleaseReserve(String billName, List<Object> ids, String opName) {
        OperationResult result = new OperationResult();
        String tmlReleaseReserve = "TmlReleaseReserve";

        if (opName != null) {
            // toArray(new Long[0]) needs Long ids; a list holding another id type fails with
            // ArrayStoreException here.
            ids = ReserveServiceCfgFilterHelper.canReserveBillIds(tmlReleaseReserve, ids.toArray(new Long[0]), billName, opName);
        }
        // An empty id list after filtering returns the fresh result without locking or querying.
        if (ids.size() == 0) {
            return result;
        }

        Set<Object> lockFailIdSet = new HashSet<>(16);
        Set<Object> lockSuccessIdSet = new HashSet<>(16);
        Set<DLock> lockSet = new HashSet<>(16);
        for (Object id : ids) {
            // The lock key is per bill id, so two terminal releases of the same bill cannot both
            // hold it. A bill whose lock is not obtained goes to the failure set.
            String lockKey = "tmRlReserve_" + id.toString();
            DLock dLock = DLock.create(lockKey);
            if (dLock.tryLock()) {
                lockSuccessIdSet.add(id);
                lockSet.add(dLock);
            } else {
                lockFailIdSet.add(id);
            }
        }

        // When no lock was obtained the method returns without opening a transaction, so nothing
        // is released and no lock has to be released.
        if (lockSuccessIdSet.isEmpty()) {
            logger.error("终止类按单释放预留加锁失败，预留释放中，单据ids：" + lockFailIdSet);
            result.setSuccess(false);
            String failBillTips = terminalReleaseReserveConcurrentTips(billName, lockFailIdSet);
            result.setMessage(failBillTips);
            return result;
        } else if (!lockFailIdSet.isEmpty()) {
            logger.error("终止类按单释放预留部分单据加锁失败，预留释放中，单据ids：" + lockFailIdSet);
            result.setSuccess(false);
            String failBillTips = terminalReleaseReserveConcurrentTips(billName, lockFailIdSet);
            result.setMessage(failBillTips);
        }
        try (TXHandle tx = TX.requiresNew("terminalReleaseReserve")) {
            try {
                // A record matches when this bill is its demand side (bill_obj/bill_id) or its
                // supply side (bal_obj/bal_id). Rows whose base_qty is zero or less are excluded.
                QFilter qFilter = new QFilter("bill_obj", "=", billName)
                        .and(new QFilter("bill_id", "in", lockSuccessIdSet.toArray()))
                        .and(new QFilter("base_qty", ">", BigDecimal.ZERO));
                QFilter qFilterSup = new QFilter("bal_obj", "=", billName)
                        .and(new QFilter("bal_id", "in", lockSuccessIdSet.toArray()))
                        .and(new QFilter("base_qty", ">", BigDecimal.ZERO));
                QFilter qFilters = qFilter.or(qFilterSup);
                DataSet reserveRecord = QueryServiceHelper.queryDataSet("ReserveService:doReleaseReserve4Close",
                        "msmod_reserve_record", "id,bill_id,bill_obj,billentry_id,base_qty,qty,qty2nd,billentry_seq,bal_obj,s_billnum,bal_id,bal_entryid,bill_no,aggregateid,ispredict",
                        qFilters.toArray(), null);
                // Builds and applies the release records and then checks supply lock quantities.
                // An exception from either step reaches the catch below.
                releaseRecordByFilter(billName, opName, reserveRecord);
            } catch (Exception e) {
                logger.error("终止类按单释放预留出错", e);
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                // After this transaction is marked for rollback, the release records of the locked
                // bills are reversed through the two-argument UnAuditUnReleaseReserve. That call
                // opens its own new transaction and checks for negatives.
                UnAuditUnReleaseReserve(billName, JSON.toJSONString(lockSuccessIdSet));
            } finally {
                // Locks are released whether the release succeeded or failed, and lockSet holds
                // only the locks actually obtained.
                for (DLock dLock : lockSet) {
                    dLock.unlock();
                }
            }
        }
        return result;
    }

    /**
     * Builds the busy-bill message. It looks up billno for the failed ids in the bill entity,
     * joins the numbers with commas and formats them with the entity's display name. Example:
     * failed ids whose bill numbers are A and B give the number list A,B.
     */
    private static String terminalReleaseReserveConcurrentTips(String billName, Set<Object> lockFailIdSet) {
        QFilter qf = new QFilter("id","in",lockFailIdSet);
        DynamicObjectCollection query = QueryServiceHelper.query(billName, "billno", qf.toArray());
        String failBillNos = query.stream().map(p -> p.getString("billno")).collect(Collectors.joining(","));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billName);
        String string = ResManager.loadKDString("{0}（{1}）预留释放中，请稍后重试。","MSBD-E-807541", "mpscmm-mscommon-reserve", new Object[]{dataEntityType.getDisplayName().getLocaleValue(),failBillNos});
        return string;
    }


    /**
     * Turns each reserve-record row into an endrelease release record. If the row's supply entity
     * (bal_obj) equals formId, the bill-side fields come from the supply columns bal_id,
     * bal_entryid and s_billnum; otherwise they come from the demand columns. The quantities are
     * copied whole from the row. Non-predicted rows also collect their bal_id per supply entity
     * for the lock check after the release.
     */
    private static void releaseRecordByFilter(String formId, String opName, DataSet reserveRecord) {
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
        List<DynamicObject> releaseList = new ArrayList<>(16);
        Map<String, List<Long>> balIdMap = new HashMap<>(16);
        while (reserveRecord.hasNext()) {
            Row next = reserveRecord.next();
            DynamicObject obj = (DynamicObject) dt.createInstance();
            String balName = next.getString("bal_obj");
            if (formId.equals(balName)) {
                obj.set("bill_obj", next.get("bal_obj"));
                obj.set("entryid", next.get("bal_entryid"));
                obj.set("billid", next.get("bal_id"));
                obj.set("billno", next.get("s_billnum"));
            } else {
                obj.set("bill_obj", next.get("bill_obj"));
                obj.set("entryid", next.get("billentry_id"));
                obj.set("billid", next.get("bill_id"));
                obj.set("billno", next.get("bill_no"));
            }
            obj.set("reserve_record", next.get("id"));
            obj.set("balid", next.get("bal_id"));
            obj.set("balobj", balName);
            obj.set("base_qty", next.get("base_qty"));
            obj.set("qty", next.get("qty"));
            obj.set("qty2nd", next.get("qty2nd"));
            obj.set("op", opName);
            obj.set("release_type", "endrelease");
            obj.set("aggregateid", next.getLong("aggregateid"));

            releaseList.add(obj);
            // Predicted rows are left out of balIdMap, so their supply entities are not checked
            // for negative lock quantities.
            if (!next.getBoolean("ispredict")) {
                List<Long> balIds = balIdMap.get(balName);
                if (balIds == null) {
                    balIds = new ArrayList<>(16);
                    balIdMap.put(balName, balIds);
                }
                balIds.add(next.getLong("bal_id"));
            }
        }
        // opName becomes the operation name only when none is set yet. The type terminalrelease is
        // set unconditionally before the release.
        if (ThreadCache.get("ReserveOpName") == null && opName != null) {
            ThreadCache.put("ReserveOpName", opName);
        }
        ThreadCache.put("ReserveOpType", "terminalrelease");
        ReserveRecordHandler.reserveReleaseQty(releaseList);
        // The lock check runs after reserveReleaseQty, so it inspects the supply rows after the
        // release. A negative value throws, which in terminalReleaseReserve leads to rollback.
        for (Map.Entry<String, List<Long>> entry : balIdMap.entrySet()) {
            checkLockQty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Throws when any of the given supply rows in entity fromId has a negative lockbaseqty,
     * lockqty or lockqty2nd. The filter is id in balIds AND (any of the three below zero).
     */
    private static void checkLockQty(String fromId, List<Long> balIds) {
        QFilter qf = new QFilter("id", "in", balIds);
        QFilter qtyF = new QFilter("lockbaseqty", "<", BigDecimal.ZERO).or("lockqty", "<", BigDecimal.ZERO)
                .or("lockqty2nd", "<", BigDecimal.ZERO);
        boolean exists = QueryServiceHelper.exists(fromId, qf.and(qtyF).toArray());
        if (exists) {
            throw new KDBizException(ResManager.loadKDString("预留释放失败，反写余额表“{0}”的预留量出现负数。", "IM-E-444425",
                    "mpscmm-mscommon-reserve", fromId));
        }
    }

    /**
     * Reverses all active release records of the bills in the JSON id list, optionally filtered by
     * service config for opName.
     */
    public static OperationResult UnAuditUnReleaseReserve(String billName, String ids, boolean checkNegative, String opName) {
        return unReleaseReServe(billName, ids, checkNegative, opName, false);
    }

    /**
     * Rollback form: reverses only the endrelease records of the bills and passes true to
     * unReleaseReserveQty.
     */
    public static OperationResult unReleaseReServeForRollback(String billName, String ids, boolean checkNegative, String opName) {
        return unReleaseReServe(billName, ids, checkNegative, opName, true);
    }

    /**
     * Shared body of the two un-release entry points; ids must be a JSON array of longs such as
     * "[1,2]". With opName set, ids are filtered by the TmlUnReleaseReserve config, and an empty
     * list returns early. On failure the transaction is marked for rollback and the result carries
     * the message. An UNRELEASE op row is then saved in a separate transaction, and
     * unReleaseReserveRollBack processes the bills' release records that are marked deleted.
     */
    private static OperationResult unReleaseReServe(String billName, String ids,
            boolean checkNegative, String opName, boolean isRollBack) {
        OperationResult result = new OperationResult();
        String unReleaseReserved = "TmlUnReleaseReserve";
        if (ThreadCache.get("ReserveOpName") == null) {
            ThreadCache.put("ReserveOpName", "Extension");
        }

        try (TXHandle tx = TX.requiresNew("MpsReserveService-TmlUnReleaseReserve")) {
            try {
                // A string that is not a JSON array of longs throws here and is handled by the
                // catch like any other failure.
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                List<Object> idArrList =(Arrays.asList(idArr));
                if (opName != null) {
                    idArrList = ReserveServiceCfgFilterHelper.canReserveBillIds(unReleaseReserved, idArr, billName, opName);
                    if (idArrList.size() == 0) {
                        return result;
                    }
                }

                // The rollback path matches with matchUnReleaseRecord2, which keeps only
                // endrelease records and takes no bill name.
                if (isRollBack) {
                    ReserveRecordHandler.unReleaseReserveQty(matchUnReleaseRecord2(idArrList), checkNegative,true);
                    return result;
                }
                ReserveRecordHandler.unReleaseReserveQty(matchUnReleaseRecord(idArrList, billName), checkNegative,false);
            } catch (Exception e) {
                logger.error("释放预留反向失败", e);
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(getMsgReserveServiceReverseFailOp() + e.getMessage());
                // The op row is saved and committed in its own transaction, so it survives this
                // method's rollback and can be replayed by reservePollingTask.
                DynamicObject record = buildReleaseOpRecord(billName, ids, "UNRELEASE");
                long recordId = record.getLong("id");
                // On success unReleaseReserveRollBack deletes the op row itself. If it throws, the
                // exception leaves this method and the op row remains.
                unReleaseReserveRollBack(recordId, ids);
            }
        }
        return result;
    }

    /**
     * 释放预留反向处理
     *
     * @param billName 单据名称
     * @param ids      单据ID
     * @param opName   操作名称
     */
    public static OperationResult unReleaseReserve(String billName, String ids, String opName) {
        // Reverses releases for the bills after registering a feature data collector and setting
        // type unrelease. With opName set, ids are filtered by the UnReleaseReserved config.
        // Unlike unReleaseReServe, a failure rolls back and rethrows as KDBizException with the
        // localized prefix instead of returning a failed result.
        String desc = ResManager.loadKDString("出库预留释放反向服务", "ReserveServiceImpl_7", "mpscmm-mscommon-reserve");
        FeatureOpDataHelper.addReserveServiceDataCollector(desc);
        ThreadCache.put("ReserveOpType", "unrelease");
        OperationResult result = new OperationResult();
        String unReleaseReserved = "UnReleaseReserved";
        try (TXHandle tx = TX.requiresNew("MpsReserveService-unReleaseReserve")) {
            try {
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                List<Object> idArrList =(Arrays.asList(idArr));
                if (opName != null) {
                    idArrList = ReserveServiceCfgFilterHelper.canReserveBillIds(unReleaseReserved, idArr, billName, opName);
                    if (idArrList.size() == 0) {
                        return result;
                    }
                }
                ReserveRecordHandler.unReleaseReserveQty(matchUnReleaseRecord(idArrList, billName), false,false);
            } catch (Exception e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(getMsgReserveServiceReverseFailOp() + e.getMessage());
                throw new KDBizException(getMsgReserveServiceReverseFailOp() + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Two-argument form used after a failed terminal release: it checks for negatives and applies
     * no config filter.
     */
    public static OperationResult UnAuditUnReleaseReserve(String billName, String ids) {
        return UnAuditUnReleaseReserve(billName, ids, true, null);
    }


    /**
     * Loads the bills' release records whose deletestatus is not "1", with the fields the
     * un-release handler reads. The filter depends only on the ids.
     */
    public static List<DynamicObject> matchUnReleaseRecord(List<Object> idArrList, String billName) {
        List<DynamicObject> releaseList = new ArrayList<>(idArrList.size());
        QFilter qFilter = new QFilter("billid", "in", idArrList);
        qFilter = qFilter.and("deletestatus", "!=", "1");
        DynamicObject[] releaseRecordList = BusinessDataServiceHelper.load("msmod_release_record",
                "reserve_record,bill_obj,billid,entryid,base_qty,qty,qty2nd,op,release_type,creater,create_date,deletestatus,billno,balobj,balid,aggregateid",
                qFilter.toArray());
        releaseList.addAll(Arrays.asList(releaseRecordList));
        return releaseList;
    }

    /**
     * Same load as matchUnReleaseRecord, restricted to endrelease records, the type written by
     * terminal release and by replacement release.
     */
    private static List<DynamicObject> matchUnReleaseRecord2(List<Object> idArrList) {
        List<DynamicObject> releaseList = new ArrayList<>(idArrList.size());
        QFilter qFilter = new QFilter("billid", "in", idArrList);
        qFilter = qFilter.and("deletestatus", "!=", "1");
        qFilter = qFilter.and("release_type", "=", "endrelease");
        DynamicObject[] releaseRecordList = BusinessDataServiceHelper.load("msmod_release_record",
                "reserve_record,bill_obj,billid,entryid,base_qty,qty,qty2nd,op,release_type,creater,create_date,deletestatus,billno,balobj,balid,aggregateid",
                qFilter.toArray());
        releaseList.addAll(Arrays.asList(releaseRecordList));
        return releaseList;
    }

    /**
     * 删除预留记录
     *
     * @param billName 单据名称
     * @param ids      单据ID
     */
    public static void unAutoReserve(String billName, List<Object> ids, String opName) {
        // Removes the bills' reserve records in a new transaction. Errors are logged and rolled
        // back but not rethrown, so the caller sees no failure.
        try (TXHandle tx = TX.requiresNew("ReserveService-unAutoReserve")) {
            try {
                delReserveRecord(billName, ids, opName);
            } catch (Exception e) {
                logger.error(e.getMessage());
                tx.markRollback();
            }
        }
    }

    /**
     * Variant driven by an op row. It writes collect info for the id count, removes the bills'
     * reserve records and deletes op row recordId in the same transaction, so the op row
     * disappears only if the removal commits.
     */
    public static void unAutoReserve(Long recordId, String billName, List<Object> ids, String opName) {
        try (TXHandle tx = TX.requiresNew("ReserveService-unAutoReserve")) {
            try {
                ReserveLogHelper.writeCollectInfo(ids.size(), 0L, billName, Collections.emptyMap());
                delReserveRecord(billName, ids, opName);
                QFilter qFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch (Exception e) {
                logger.error(e.getMessage());
                tx.markRollback();
            }
        }
    }

    /**
     * With opName set, ids are reduced to those the MpsUnAutoReserve config allows, and an empty
     * list stops here. The remaining ids are deduplicated through a set before batch removal.
     */
    private static void delReserveRecord(String billName, List<Object> ids, String opName) {
        String mpsUnAutoReserve = "MpsUnAutoReserve";
        if (opName != null) {
            ids = ReserveServiceCfgFilterHelper.canReserveBillIds(mpsUnAutoReserve, ids.toArray(new Long[ids.size()]), billName, opName);
            if (ids.size() == 0) {
                return;
            }
        }
        Set<Object> idSet = new HashSet<>(ids.size());
        idSet.addAll(ids);
        ReserveRecordHandler.batchReserveRemoveByBillId(idSet);
    }

    /**
     * Removes reserve records by their own ids; an empty query result makes no handler call.
     */
    public static void removeReserveRecordByRecordId(List<Object> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection recordList = ReserveRecordHelper.queryReserveRecordList(filter);
        if (!recordList.isEmpty()) {
            ReserveRecordHandler.reserveRemoveByRecordList(recordList);
        }
    }

    /**
     * Loads the bills by id with billName's entity type and auto-reserves them. The operation name
     * is set to Extension only when none is present.
     */
    public static OperationResult autoReserveByIds(String billName, List<Object> ids) {
        if (ThreadCache.get("ReserveOpName") == null) {
            ThreadCache.put("ReserveOpName", "Extension");
        }
        DynamicObject[] requestBillArray = BusinessDataServiceHelper.load(ids.toArray(),
                MetadataServiceHelper.getDataEntityType(billName));
        return ReserveHelper.autoReserve(billName, requestBillArray);
    }

    /**
     * Wraps the single bill in an array. No ThreadCache tag is set here, unlike autoReserveByIds.
     */
    public static OperationResult autoReserveByDynamicObject(String billName, DynamicObject requestBill) {
        return ReserveHelper.autoReserve(billName, new DynamicObject[] {requestBill});
    }

    public static OperationResult autoReserve(String billName, DynamicObject[] requestBillList) {
        return ReserveHelper.autoReserve(billName, requestBillList);
    }

    public static OperationResult autoReserve(String billName, DynamicObject[] requestBillList, Map<String, String> custParams) {
        return ReserveHelper.autoReserve(billName, requestBillList, custParams);
    }

    /**
     * Runs auto-reservation in predict form and returns the per-bill results;
     * autoReservePredictStr returns the same list serialised.
     */
    public static List<BillReserveResult> autoReservePredict(String billName, DynamicObject[] requestBillList) {
        return ReserveHelper.autoReservePredict(billName, requestBillList);
    }

    public static String autoReservePredictStr(String billName, DynamicObject[] requestBillList) {
        return SerializationUtils.toJsonString(ReserveHelper.autoReservePredict(billName, requestBillList));
    }

    /**
     * 替换预留
     *
     * @param billName 单据名称
     * @param ids      单据ID
     */
    public static void reserveReplace(String billName, List<Object> ids) {

        // Replaces reservations of the given bills inside a new transaction. Bills are loaded
        // through the cache, filtered by the ReserveReplace config with no operation name, and
        // passed to ReserveReplaceHelper. An empty filtered list returns early, and errors are
        // logged and rolled back without rethrowing.
        try (TXHandle tx = TX.requiresNew("MpsReserveService-reserveReplace")) {
            try {
                String reserveReplace = "ReserveReplace";
                BusinessDataServiceHelper.loadFromCache(ids.toArray(), billName);
                List<Object> idsList =
                        ReserveServiceCfgFilterHelper.canReserveBillIds(reserveReplace, ids.toArray(new Long[0]), billName, null);
                if (idsList.size() == 0) {
                    return;
                }
                ReserveReplaceHelper.reserveReplace(billName, idsList);
            } catch (Exception e) {
                logger.error("reserveReplace error", e);
                tx.markRollback();
            }
        }
    }

    /**
     * Localized prefix placed before the exception text in un-release failure messages.
     */
    private static String getMsgReserveServiceReverseFailOp() {
        return ResManager.loadKDString("预留释放反向处理失败，", "MpsReserveService_1", "mpscmm-mscommon-reserve");
    }

    public static OperationResult doManualReserveService(String billName, String billId, String billEntryIds, IFormView formView)
    {
        // Opens msmod_manual_select modally on formView, with the bill name, id and entry ids as
        // custom parameters. The returned OperationResult is newly created and carries nothing
        // from the form.
        OperationResult result = new OperationResult();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("billName", billName);
        showParameter.setCustomParam("billId", billId);
        showParameter.setCustomParam("billEntryIds", billEntryIds);
        showParameter.setFormId("msmod_manual_select");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        formView.showForm(showParameter);
        return result;
    }

    /**
     * 自动任务：自动释放预留记录
     */
    public static void autoReleaseReserveRecord() {
        // Delegates the scheduled release of reserve records to AutoTaskHelper.
        AutoTaskHelper.autoReleaseReserveRecord();
    }


    /**
     * 校验查询条件的维度是否都在总量维度中，是则返回对应的总量字段，否则返回空列表
     *
     * @param qFilters 查询条件
     */
    public static List<String> checkDimRange(List<QFilter> qFilters) {
        // Each query property is looked up in the realbalance map to get its dimension, and that
        // dimension is looked up in the aggregate map to get the column that is returned.
        // Aggregate fields are turned into dimensions by looking each one up in the aggregate map
        // and then the realbalance map. If any queried dimension is not among them, the result is
        // an empty list. An unmapped property adds null to both lists.
        List<String> selColList = new ArrayList<>(16);
        Map<String, String> invColMap =
                ColsMapHelper.findBillColMaps("im_inv_realbalance", "msmod_std_inv_field").getBillColMap();
        Map<String, String> aggColMap = ColsMapHelper
                .findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field").getBalColMap();
        List<String> dimList = new ArrayList<>(qFilters.size());
        for (QFilter qFilter : qFilters) {
            selColList.add(aggColMap.get(invColMap.get(qFilter.getProperty())));
            dimList.add(invColMap.get(qFilter.getProperty()));
        }
        List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
        List<String> aggDimList = new ArrayList<>(aggregateField.size());
        for (String colString : aggregateField) {
            String dim = invColMap.get(aggColMap.get(colString));
            aggDimList.add(dim);
        }

        if (!aggDimList.containsAll(dimList)) {
            return new ArrayList<>(16);
        }
        return selColList;
    }



    /**
     * 根据实体名称获取可用量
     *
     * @param barNumber 实体对象
     * @param params    参数
     * @return 可用量
     */
    public static String getInventoryAvbQty(String barNumber, Map<String, Object> params) {
        // Serialises getInvAvbQty's result for callers that need a string.
        InventorySearchResult result = ReserveService.getInvAvbQty(barNumber, params);
        return SerializationUtils.toJsonString(result);
    }

    /**
     * 根据实体名称获取可用量
     *
     * @param barNumber 实体对象
     * @param params    参数
     * @return 可用量
     */
    public static InventorySearchResult getInvAvbQty(String barNumber, Map<String, Object> params) {
        // An empty params map returns a failure result instead of querying without conditions.
        if (params.size() == 0) {
            InventorySearchResult result = new InventorySearchResult();
            result.setSuccess(false);
            result.setErrMsg("params is null.");
            return result;
        }
        // When the aggregate table is initialised, the query targets msmod_reserveaggre and its
        // fields, and barNumber serves as the barobj filter value. Otherwise the named entity is
        // queried directly.
        Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
        // This cast unboxes the flag, so a config without isAggregateInit throws
        // NullPointerException here.
        boolean isAggregateInit = (boolean) aggregateCfg.get("isAggregateInit");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(barNumber);
        if (isAggregateInit) {
            mainEntityType = EntityMetadataCache
                    .getDataEntityType("msmod_reserveaggre");
        }
        // 获取字段信息
        Map<String, IDataEntityProperty> dataMap = mainEntityType.getFields();
        // 获取查询字段
        StringBuilder selectColSb = new StringBuilder();
        // Selects every field the entity type declares followed by id; for fields a and b the list
        // is "a,b,id".
        for (String field : dataMap.keySet()) {
            selectColSb.append(field).append(',');
        }
        selectColSb.append("id");
        InventorySearchResult result;
        if (isAggregateInit) {
            result = getAggregateInventoryAvbQty(barNumber, params, aggregateCfg, selectColSb.toString());
            // The merge below must work on msmod_reserveaggre rows, so the entity name is switched
            // after the aggregate query.
            barNumber = "msmod_reserveaggre";
        } else {
            result = getDetailInventoryAvbQty(barNumber, params, selectColSb.toString());
        }
        // 合并结果
        mergeQtyForHighHotSearch(barNumber, result);
        return result;
    }

    private static void mergeQtyForHighHotSearch(String barNumber,
            InventorySearchResult result) {
        // Failed results carry no collection from either query method, so the merge is skipped for
        // them.
        if (result.isSuccess()) {
            ReserveHelper.mergeQtyForHighHot(barNumber,
                    result.getCol());
        }
    }

    /**
     * Builds the aggregate filter from barobj equal to barNumber (for im_inv_realbalance also
     * blank or null barobj) plus one condition per parameter. A key is accepted when it is id, or
     * when its first dotted segment maps through billColMap to an aggregate field. The condition
     * then uses that field's aggregate column and keeps any dotted suffix: material.number, with
     * material mapped to column X, becomes X.number. Rejected keys go into the error, and no query
     * runs.
     */
    private static InventorySearchResult getAggregateInventoryAvbQty(String barNumber, Map<String, Object> params,
            Map<String, Object> aggregateCfg, String selectCols) {
        InventorySearchResult result = new InventorySearchResult();
        Map<String, String> aggBalMap = ColsMapHelper
                .findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field").getBalColMap();
        ColsMap colsMap = ColsMapHelper
                .findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field");
        Map<String, String> billColMap = colsMap.getBillColMap();
        List<String> aggregateField = (List<String>) aggregateCfg.get("aggregateField");
        QFilter aggFilter = new QFilter("barobj", "=", barNumber);
        if ("im_inv_realbalance".equals(barNumber)) {
            aggFilter.or("barobj", "is null", null).or("barobj", "=", " ").or("barobj", "=", "");
        }
        StringBuilder errFieldSb = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            String oldKey = param.getKey();

            String[] oldKeyArr = oldKey.split("\\.");
            if (oldKeyArr.length > 1) {
                oldKey = oldKeyArr[0];
            }
            // For id the mapping is bypassed and the key stays id, so aggregate rows can be
            // selected by their own ids.
            if ("id".equals(oldKey) || (billColMap.get(oldKey) != null && aggregateField.contains(billColMap.get(oldKey)))) {
                String actKey = aggBalMap.get(billColMap.get(oldKey));
                if (oldKeyArr.length > 1) {
                    actKey = param.getKey().replace(oldKey + ".", actKey + ".");
                }
                if ("id".equals(oldKey)) {
                    actKey = "id";
                }
                // Collection values become an in condition and other values an equality, so a
                // one-element list and a scalar select the same rows.
                if (param.getValue() instanceof Collection) {
                    aggFilter = aggFilter.and(actKey, "in", param.getValue());
                } else {
                    aggFilter = aggFilter.and(actKey, "=", param.getValue());
                }
            } else {
                errFieldSb.append(oldKey).append(',');
            }
        }
        // The error text joins the localized prefix with the rejected keys, each followed by a
        // comma.
        if (errFieldSb.length() > 0) {
            result.setSuccess(false);
            result.setErrMsg(StringUtils.join(new String[] {
                    ResManager.loadKDString(
                            "查询字段必须在总量维度中，且在预留供应模型的映射配置中已配置：{0}。","ReserveService_6",
                            "mpscmm-mscommon-reserve"),
                    errFieldSb.toString() }));

        } else {
            DynamicObjectCollection col = QueryServiceHelper.query("msmod_reserveaggre", selectCols,
                    new QFilter[] {aggFilter });

            result.setSuccess(true);
            result.setCol(col);
        }
        return result;
    }

    /**
     * Queries the supply entity with baseqty > 0 plus one condition per parameter, using the keys
     * verbatim as field names. Query errors are logged and returned as a failed result rather than
     * thrown.
     */
    private static InventorySearchResult getDetailInventoryAvbQty(String barNumber, Map<String, Object> params,
            String selectCols) {
        InventorySearchResult result = new InventorySearchResult();
        QFilter qFilter = new QFilter("baseqty", ">", 0);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            String actKey = param.getKey();
            if (param.getValue() instanceof Collection) {
                qFilter = qFilter.and(actKey, "in", param.getValue());
            } else {
                qFilter = qFilter.and(actKey, "=", param.getValue());
            }
        }
        try {
            DynamicObjectCollection col = QueryServiceHelper.query(barNumber, selectCols,
                    new QFilter[] {qFilter });
            result.setSuccess(true);
            result.setCol(col);
        } catch (Exception e) {
            logger.error("getDetailInventoryAvbQty error",e);
            result.setSuccess(false);
            result.setErrMsg(e.getMessage());
        }
        return result;
    }

    /**
     * 根据实体名称获取可用量
     *
     * @param balNumber 实体对象
     * @param params    参数
     * @return 可用量
     */
    public static InventorySearchResult getInvQtyByBal(String balNumber, Map<String, Object> params) {
        // Like getInvAvbQty, but there is no switch to the aggregate table. The named supply
        // entity is queried in detail with all its fields, and the result is merged for that
        // entity.
        if (params.size() == 0) {
            InventorySearchResult result = new InventorySearchResult();
            result.setSuccess(false);
            result.setErrMsg("params is null.");
            return result;
        }
        // 获取字段信息
        Map<String, IDataEntityProperty> dataMap = EntityMetadataCache.getDataEntityType(balNumber).getFields();
        // 获取查询字段
        StringBuilder selectColSb = new StringBuilder();
        for (String field : dataMap.keySet()) {
            selectColSb.append(field).append(',');
        }
        selectColSb.append("id");
        InventorySearchResult result = getDetailInventoryAvbQty(balNumber, params, selectColSb.toString());
        // 合并结果
        mergeQtyForHighHotSearch(balNumber, result);
        return result;
    }

    /**
     * 根据实体名称获取可用量
     *
     * @param balNumber 实体对象
     * @param params    参数
     * @return 可用量
     */
    public static String getInvQtyStrByBal(String balNumber, Map<String, Object> params) {
        return SerializationUtils.toJsonString(getInvQtyByBal(balNumber, params));
    }

    /**
     * 查询预留记录
     *
     * @param billNumber 标识：bill_id、bal_id或reserveobj
     * @param params     id及分录id
     * @return 预留记录
     */
    public static String getReserveRecord(String billNumber, Map<Long, Set<Long>> params) {
        // Keys outside billNumberList get a serialised failure result. Otherwise all
        // msmod_reserve_record fields are queried for the ids in params, restricted by getQfilter,
        // and the collection or the error message is returned serialised.
        InventorySearchResult result = new InventorySearchResult();
        if (!billNumberList.contains(billNumber)) {
            result.setCol(null);
            result.setSuccess(false);
            result.setErrMsg(ResManager.loadKDString("请按需求ID（bill_id）、按供应ID（bal_id）、按对象ID（reserveobj）传入正确的标识。",
                    "ReserveTotalEditPlugin_8", "mpscmm-mscommon-reserve"));
            return SerializationUtils.toJsonString(result);
        }
        // 获取字段信息
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("msmod_reserve_record");
        Map<String, IDataEntityProperty> dataMap = mainEntityType.getFields();
        // 获取查询字段
        StringBuilder selectColSb = new StringBuilder();
        for (String field : dataMap.keySet()) {
            selectColSb.append(field).append(',');
        }
        selectColSb.append("id");
        QFilter qfilter = getQfilter(billNumber, params);
        try {
            DynamicObjectCollection reserveRecord = QueryServiceHelper.query("msmod_reserve_record",
                    selectColSb.toString(), qfilter.toArray());
            result.setCol(reserveRecord);
            result.setSuccess(true);
        } catch (Exception e) {
            logger.error("getReserveRecord error", e);
            result.setSuccess(false);
            result.setErrMsg(e.getMessage());
        }
        return SerializationUtils.toJsonString(result);
    }

    /**
     * 按标识及id解除预留
     *
     * @param billNumber 标识：bill_id、bal_id或reserveobj
     * @param params     id及分录id
     */
    public static void reserveRemoveBySourceObj(String billNumber, Map<Long, Set<Long>> params) {
        // Selects records the same way as getReserveRecord, but an unknown key throws and the
        // matches are removed in a new transaction. The query runs before that transaction opens,
        // and an empty match removes nothing.
        InventorySearchResult result = new InventorySearchResult();
        if (!billNumberList.contains(billNumber)) {
            throw new KDBizException(ResManager.loadKDString("请按需求ID（bill_id）、按供应ID（bal_id）、按对象ID（reserveobj）传入正确的标识。",
                    "ReserveTotalEditPlugin_8", "mpscmm-mscommon-reserve"));
        }
        // 获取字段信息
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("msmod_reserve_record");
        Map<String, IDataEntityProperty> dataMap = mainEntityType.getFields();
        // 获取查询字段
        StringBuilder selectColSb = new StringBuilder();
        for (String field : dataMap.keySet()) {
            selectColSb.append(field).append(',');
        }
        selectColSb.append("id");
        QFilter qfilter = getQfilter(billNumber, params);
        DynamicObjectCollection reserveRecord = QueryServiceHelper.query("msmod_reserve_record",
                selectColSb.toString(), qfilter.toArray());
        try (TXHandle tx = TX.requiresNew("reserveRemoveBySourceObj")) {
            if (!reserveRecord.isEmpty()) {
                ReserveRecordHandler.reserveRemoveByRecordList(reserveRecord);
            }
        }
    }

    /**
     * Builds the record filter: the key field in the collected bill ids, entry ids for bill_id
     * (billentry_id) or bal_id (bal_entryid), and base_qty > 0. Entry ids from all map values are
     * pooled into one set, and reserveobj gets no entry condition. Example: bill_id with
     * {100:[1,2], 200:null} gives bill_id in (100,200), billentry_id in (1,2), base_qty > 0.
     */
    private static QFilter getQfilter(String billNumber, Map<Long, Set<Long>> params) {
        Set<Long> billIdSet = new HashSet<>(params.size());
        Set<Long> billEntryIdSet = new HashSet<>(params.size());
        for (Map.Entry<Long, Set<Long>> param : params.entrySet()) {
            if (param.getValue() == null) {
                billIdSet.add(param.getKey());
            } else {
                billIdSet.add(param.getKey());
                billEntryIdSet.addAll(param.getValue());
            }
        }

        QFilter qFilter = new QFilter(billNumber, "in", billIdSet);
        if (billEntryIdSet.size() > 0) {
            if (RESBILLNUMBER.equals(billNumber)) {
                qFilter.and("billentry_id", "in", billEntryIdSet);
            } else if (SUPBILLNUMBER.equals(billNumber)) {
                qFilter.and("bal_entryid", "in", billEntryIdSet);
            }

        }
        qFilter.and("base_qty", ">", 0);
        return qFilter;
    }

    /**
     * 替换预留内部使用,勿调用
     *
     * @param paramCol
     */
    public static void reserveReplaceInter(List<Map<String, Object>> paramCol) {

        // Internal replacement. Each parameter map names a reserve record (recordId), the supply
        // it moves to (supObj, supId), the target bill (transBill, transBillId, transBillEntryId)
        // and the quantities. Supplies are grouped per supply entity, and the records are loaded
        // both as objects and as rows. Quantities are checked before a new transaction releases
        // the moved amounts and creates the new transfer and reserve records.
        List<Long> recordId = new ArrayList<>(paramCol.size());
        for (Map<String, Object> stringObjectMap : paramCol) {
            // recordId must be a Long; another type fails with ClassCastException here.
            recordId.add((Long) stringObjectMap.get("recordId"));
        }

        Map<String, Set<Long>> supInfoMap = new HashMap<>(8);
        for (Map<String, Object> stringObjectMap : paramCol) {
            // supInfoMap maps a supply entity name to its supply ids. Two rows with supObj A and
            // supIds 5 and 6 give A → {5, 6}.
            Set<Long> idSet = supInfoMap.get(stringObjectMap.get("supObj"));
            if (idSet == null) {
                idSet = new HashSet<>(8);
                supInfoMap.put((String) stringObjectMap.get("supObj"), idSet);
            }
            if (idSet != null) {
                idSet.add((Long) stringObjectMap.get("supId"));
            }
        }

        QFilter qFilter = new QFilter("id", "in", recordId.toArray());
        Map<Object, DynamicObject> recordDynaMap =
                BusinessDataServiceHelper.loadFromCache("msmod_reserve_record",
                        qFilter.toArray());

        DataSet reserveRecord = QueryServiceHelper.queryDataSet(ReserveService.class.getName(),
                "msmod_reserve_record",
                "id,bill_id,bill_obj,billentry_id,base_qty,qty,qty2nd,bal_obj,bal_id,aggregateid,ispredict",
                qFilter.toArray(), null);

        // tranSupMap maps recordId to a copy of its parameter map; a later parameter with the same
        // recordId replaces the earlier one.
        Map<Object, Map<Object, Object>> tranSupMap = new HashMap<>(paramCol.size());

        for (Map<String, Object> stringObjectMap : paramCol) {
            Map<Object, Object> paramsMap = new HashMap<Object, Object>(stringObjectMap.size());
            for (Map.Entry<String, Object> stringObjectEntry : stringObjectMap.entrySet()) {
                paramsMap.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
            }
            tranSupMap.put(stringObjectMap.get("recordId"), paramsMap);
        }

        // Runs before the transaction opens, so a quantity above a record's base_qty throws before
        // anything is written.
        checkReplaceData(paramCol, recordDynaMap);

        try (TXHandle tx = TX.requiresNew("reserveReplaceInter")) {
            try {
                // The tags are set inside the transaction, so the release and record creation
                // below run under Extension / replacerelease.
                ThreadCache.put("ReserveOpName", "Extension");
                ThreadCache.put("ReserveOpType", "replacerelease");
                releaseRecordByFilter(reserveRecord, paramCol);
                ReserveReplaceHelper.doNewTransAndReserveRecord(paramCol, tranSupMap, supInfoMap, recordDynaMap);
            } catch (Exception e) {
                tx.markRollback();
                // Rethrowing after markRollback lets the caller see the failure while this
                // transaction is undone.
                throw e;
            }
        }

    }

    private static void releaseRecordByFilter(DataSet reserveRecord, List<Map<String, Object>> paramCol) {
        // Inverse of the terminal-release helper above: builds one endrelease release record per
        // replacement parameter of a reserve record, taking the bill side and the released
        // quantities from the caller's parameters instead of from the record row. Two parameters
        // naming one record (two entries transferring from it) give two release records.
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
        List<DynamicObject> releaseList = new ArrayList<>(16);
        while (reserveRecord.hasNext()) {
            Row next = reserveRecord.next();
            for (Map<String, Object> map : paramCol) {
                // "recordId" is the raw value from the caller; it is compared with the id read from
                // the DataSet row, so both must be the same boxed type (Long) to match.
                if (!next.get("id").equals(map.get("recordId"))) {
                    continue;
                }
                DynamicObject obj = (DynamicObject) dt.createInstance();
                obj.set("reserve_record", next.get("id"));
                obj.set("bill_obj", map.get("transBill"));
                obj.set("billid", map.get("transBillId"));
                obj.set("entryid", map.get("transBillEntryId"));
                obj.set("base_qty", map.get("base_qty"));
                obj.set("qty", map.get("qty"));
                obj.set("qty2nd", map.get("qty2nd"));
                obj.set("op", "");
                obj.set("release_type", "endrelease");
                // The supply side comes from the record row, because the parameters describe only
                // the bill the quantity moves to.
                obj.set("balid", next.get("bal_id"));
                obj.set("balobj", next.get("bal_obj"));
                obj.set("aggregateid", next.getLong("aggregateid"));
                releaseList.add(obj);
            }
        }
        // All built records are released in one call, and no lock-quantity check follows, unlike
        // the terminal-release variant.
        ReserveRecordHandler.reserveReleaseQty(releaseList);
    }

    /**
     * Each requested replacement quantity is compared with the reserve record it names.
     */
    private static boolean checkReplaceData(List<Map<String, Object>> paramCol,
            Map<Object, DynamicObject> recordDyns) {
        // Compares each parameter's base_qty with the base_qty of the record whose key equals its
        // recordId, and throws when the request is larger. Example: record 7 holds 5, so a request
        // of 6 for record 7 throws and a request of 5 passes. Amounts are read through toString,
        // so numbers and numeric strings both work, while an absent base_qty fails with
        // NullPointerException.
        for (Map<String, Object> stringObjectMap : paramCol) {
            Object base = stringObjectMap.get("base_qty");
            BigDecimal base_qty = new BigDecimal(base.toString());
            for (Map.Entry<Object, DynamicObject> dynamicObjectEntry : recordDyns.entrySet()) {
                BigDecimal baseQty = dynamicObjectEntry.getValue().getBigDecimal("base_qty");
                if (dynamicObjectEntry.getKey().equals(stringObjectMap.get("recordId")) && base_qty.compareTo(baseQty) > 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("替换数量大于预留记录数量，替换失败。", "ReserveService_11", "mpscmm-mscommon-reserve"));
                }
            }

        }
        return true;
    }

    /**
     * 反向替换预留内部使用,勿调用
     *
     * @param paramCol
     */
    public static void reserveUnReplaceInter(List<Map<String, Object>> paramCol) {
        try (TraceSpan ruleSpan = Tracer.create("ReserveTransHelper", "unReserveRecordTrans")) {

            // Reverses replacement for the target bills in the parameters. It finds the transfer
            // rows (msmod_reservetrans) of those bill ids and target entities and maps each new
            // (after) record to the record it came from (before). In one new transaction it
            // restores quantities and balances, then deletes the transfer rows, the target
            // entries' release records and the after records.
            List<Object> billIds = new ArrayList<>(paramCol.size());
            List<String> transbill = new ArrayList<>(paramCol.size());
            List<Object> transBillEntryId = new ArrayList<>(paramCol.size());
            for (Map<String, Object> stringObjectMap : paramCol) {
                billIds.add(stringObjectMap.get("transBillId"));
                transbill.add((String) stringObjectMap.get("transBill"));
                transBillEntryId.add(stringObjectMap.get("transBillEntryId"));
            }

            QFilter qFilter =
                    new QFilter("billid", "in", billIds).and(new QFilter("transbill", "in", transbill));
            DynamicObjectCollection reservetransCols = QueryServiceHelper.query("msmod_reservetrans",
                    "bfrecordid,afrecordid,billentryid", qFilter.toArray());
            // With no transfer rows there is nothing to undo, and the method returns before any
            // transaction opens.
            if (reservetransCols.isEmpty()) {
                return;
            }
            Map<Long, Long> reserveIdsMap = new HashMap<>(reservetransCols.size());
            // afrecordid is the key, so one before record can receive several after records, while
            // a repeated afrecordid keeps only its last mapping.
            for (DynamicObject reservetrans : reservetransCols) {
                reserveIdsMap.put(reservetrans.getLong("afrecordid"), reservetrans.getLong("bfrecordid"));
            }
            QFilter reserveIdAf = new QFilter("id", "in", reserveIdsMap.keySet());
            QFilter reserveIdBf = new QFilter("id", "in", reserveIdsMap.values());
            // After records are read as rows for their quantities and supply ids. Before records
            // are loaded as objects so their ispredict flag can be read.
            DataSet afReserveRecords = QueryServiceHelper.queryDataSet(ReserveService.class.getName(),
                    "msmod_reserve_record",
                    "id,reserveprctype,bal_id,bal_obj,bal_entryid,base_qty,qty,qty2nd", new QFilter[] {reserveIdAf}, null);
            Map<Object, DynamicObject> beforeReserveRecordMap = BusinessDataServiceHelper
                    .loadFromCache("msmod_reserve_record", reserveIdBf.toArray());


            try (TXHandle tx = TX.requiresNew("reserveUnReplaceInter")) {
                try {
                    handleBalAndReserveRecord(afReserveRecords, beforeReserveRecordMap, reserveIdsMap);

                    QFilter relqFilter = new QFilter("bill_obj", "in", transbill)
                            .and(new QFilter("billid", "in", billIds))
                            .and(new QFilter("entryid", "in", transBillEntryId));
                    // The deletes run only after the quantities are moved back, so an exception in
                    // handleBalAndReserveRecord leaves the transfer, release and after records in
                    // place.
                    DeleteServiceHelper.delete("msmod_reservetrans", qFilter.toArray());
                    DeleteServiceHelper.delete("msmod_release_record", relqFilter.toArray());
                    DeleteServiceHelper.delete("msmod_reserve_record",
                            new QFilter("id", "in", reserveIdsMap.keySet()).toArray());

                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    private static void handleBalAndReserveRecord(DataSet afReserveRecords,
            Map<Object, DynamicObject> bfReserveRecords,
            Map<Long, Long> reserveIdsMap) {
        // Moves after-record quantities back to their before records. Quantities are summed per
        // before record into reserveParamsMap and per after-record supply row into balParamsMap.
        // Each array is {base, qty, qty2nd, id}, matching the SQL placeholders. Example: after
        // records A (base 5, bal 70) and B (base 3, bal 70) from before record X give X +8, and
        // balance row 70 loses 8 of its lock base quantity.
        Map<Long, Object[]> reserveParamsMap = new HashMap<>(reserveIdsMap.size());
        Map<Long, Object[]> balParamsMap = new HashMap<>(reserveIdsMap.size());
        Map<Long, Object[]> oldBalParamsMap = new HashMap<>(reserveIdsMap.size());

        Map<Object, DynamicObject> prectToDymMap = new HashMap<>(reserveIdsMap.size());
        Map<Object, DynamicObject> notPrectToDymMap = new HashMap<>(reserveIdsMap.size());
        // Before records are split by ispredict. Predicted ones have their unit quantity
        // recalculated, and non-predicted ones have their own supply lock raised.
        for (Map.Entry<Object, DynamicObject> beforeReserveDym : bfReserveRecords.entrySet()) {
            boolean predict = beforeReserveDym.getValue().getBoolean("ispredict");
            if (predict) {
                prectToDymMap.put(beforeReserveDym.getKey(), beforeReserveDym.getValue());
            } else {
                notPrectToDymMap.put(beforeReserveDym.getKey(), beforeReserveDym.getValue());
            }
        }

        while (afReserveRecords.hasNext()) {
            Row reserveRecord = afReserveRecords.next();
            Long reserveId = reserveRecord.getLong("id");
            BigDecimal baseQty = reserveRecord.getBigDecimal("base_qty");
            BigDecimal qty = reserveRecord.getBigDecimal("qty");
            BigDecimal qty2nd = reserveRecord.getBigDecimal("qty2nd");
            // balId here is the after-record's supply balance id; it is the fid used in the
            // realbalance "_a" update below, so lock quantities are grouped per supply balance row.
            Long balId = reserveRecord.getLong("bal_id");
            Long bfReserveId = reserveIdsMap.get(reserveId);

            if (bfReserveId == null) {
                continue;
            }

            Object[] reserveParam = reserveParamsMap.get(bfReserveId);
            if (reserveParam == null) {
                reserveParam = new Object[] {baseQty, qty, qty2nd, bfReserveId};
                reserveParamsMap.put(bfReserveId, reserveParam);
            } else {
                reserveParam[0] = baseQty.add((BigDecimal) reserveParam[0]);
                reserveParam[1] = qty.add((BigDecimal) reserveParam[1]);
                reserveParam[2] = qty2nd.add((BigDecimal) reserveParam[2]);
            }
            Object[] balParam = balParamsMap.get(balId);
            if (balParam == null) {
                balParam = new Object[] {baseQty, qty, qty2nd, balId};
                balParamsMap.put(balId, balParam);
            } else {
                balParam[0] = baseQty.add((BigDecimal) balParam[0]);
                balParam[1] = qty.add((BigDecimal) balParam[1]);
                balParam[2] = qty2nd.add((BigDecimal) balParam[2]);
            }
        }

        // Placeholders are three quantities and then fid, the order of the parameter arrays built
        // above.
        String reserveSql =
                "update t_msmod_reserverecord set  f_base_qty = f_base_qty + ? ,f_qty = f_qty+ ? ,f_qty2nd = f_qty2nd + ? where fid = ?";
        // Lowers lock quantities on t_im_inv_realbalance_a for the after records' supply rows, for
        // predicted and non-predicted records alike.
        String ispredictBalSql =
                "update t_im_inv_realbalance_a  set flockbaseqty = flockbaseqty - ? ,flockqty = flockqty - ? ,flockqty2nd = flockqty2nd - ? where fid = ?";
        //预测记录反写单位
        updateReserveParams(reserveParamsMap, prectToDymMap);
        // updateReserveParams has already replaced qty in the predicted records' arrays, so those
        // records get the converted unit quantity, while base and auxiliary quantities are added
        // as summed.
        executeBatchRecordSql(reserveParamsMap, reserveSql, DBRoute.of("scm"));
        // The balParamsMap arrays are separate objects from reserveParamsMap's, so the conversion
        // does not reach the balance update.
        executeBatchRecordSql(balParamsMap, ispredictBalSql, DBRoute.of("scm"));
        //非预测记录操作
        rollOldBalanceLockQty(reserveParamsMap, oldBalParamsMap, notPrectToDymMap, DBRoute.of("scm"),"t_im_inv_realbalance");

    }

    /**
     * Recomputes the unit quantity of predicted before records from their summed base quantity. It
     * reads their supply entity and entry ids and takes the material, base unit, unit and entry
     * columns from the entity's mapping. It queries each entry's units and replaces objects[1]
     * with ConvRateContext.getSrcQty(base, material, unit, baseunit). The first row's bal_obj is
     * used as the entity for all rows. With no rows, no entity or no mapping, nothing changes.
     */
    private static void updateReserveParams(Map<Long, Object[]> reserveParamsMap,
            Map<Object, DynamicObject> prectToDymMap) {
        ConvRateContext convRate = new ConvRateContext();
        Set<Object> prectBfIds = prectToDymMap.keySet();
        DataSet oldReserveRecords = QueryServiceHelper.queryDataSet(ReserveService.class.getName(),
                "msmod_reserve_record","id,bal_entryid,bal_obj",
                new QFilter("id","in",prectBfIds)
                        .and(new QFilter("ispredict","=",Boolean.TRUE)).toArray(),null
                );
        Map<Long, Long> oldBalIdsMap = new HashMap<>(16);
        String formId = null;
        while(oldReserveRecords.hasNext()){
           Row next = oldReserveRecords.next();
           if(formId == null) {
               formId = next.getString("bal_obj");
           }
            oldBalIdsMap.put(next.getLong("id"),next.getLong("bal_entryid"));
        }

        ColsMap colsMap =
                ColsMapHelper.findBillColMaps(formId, "msmod_std_inv_field");

        if(oldBalIdsMap.isEmpty() || org.apache.commons.lang3.StringUtils.isEmpty(formId) || colsMap == null){
            return;
        }
        Map<String, String> colMap = colsMap.getBalColMap();
        StringBuilder sb = new StringBuilder();
        // The aliases fix the names the loop below reads: materiel, baseunit, unit and entryid.
        sb.append(colMap.get("materiel")).append(" as ").append("materiel");
        sb.append(" , ").append(colMap.get("baseunit")).append(" as ").append("baseunit");
        sb.append(" , ").append(colMap.get("unit")).append(" as ").append("unit");
        sb.append(" , ").append(colMap.get("billentry")).append(".id").append(" as ").append("entryid");


        DataSet bal =
                QueryServiceHelper.queryDataSet(ReserveService.class.getName()+":updateReserveParams",formId,sb.toString(),
                        new QFilter(colMap.get("billentry")+".id","in",oldBalIdsMap.values()).toArray(),null);

        Map<Long, Map<String, Long>> entryUnitMap = new HashMap<>(16);
        bal.forEach(v -> {
            Long balEntryId = v.getLong("entryid");
            Map<String, Long> unitMap = new HashMap<>(16);
            unitMap.put("materiel", v.getLong("materiel"));
            unitMap.put("baseunit", v.getLong("baseunit"));
            unitMap.put("unit", v.getLong("unit"));

            entryUnitMap.put(balEntryId,unitMap);
        });

        for (Map.Entry<Long, Object[]> reserveParams : reserveParamsMap.entrySet()) {
            Long reserveId = reserveParams.getKey();
            Object[] objects = reserveParams.getValue();
            Map<String, Long> unitMap = entryUnitMap.get( oldBalIdsMap.get(reserveId));
            // A record whose supply entry has no unit row keeps the qty it was summed with.
            if(unitMap == null){
                continue;
            }
            BigDecimal baseQty = (BigDecimal) objects[0];
            objects[1] = convRate.getSrcQty(baseQty,unitMap.get("materiel"),unitMap.get("unit"),unitMap.get("baseunit"));
        }

    }

    /**
     * Runs sql for every array in paramsMap on the given route in batches. The size test comes
     * before adding, so a full batch holds 1001 arrays: 2500 arrays run as 1001, 1001 and 498. An
     * empty map runs nothing.
     */
    private static void executeBatchRecordSql(Map<Long, Object[]> paramsMap, String sql, DBRoute scmRoute) {
        if (paramsMap.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(1024);
        for (Object[] reserveParam : paramsMap.values()) {
            if (params.size() > 1000) {
                executeMethod(sql, params, scmRoute);
                params.clear();
            }
            params.add(reserveParam);
        }
        executeMethod(sql, params, scmRoute);
    }

    /**
     * Sums the reserve quantities of non-predicted before records per before-record supply row. It
     * raises the lock quantities on table + "_a" by those sums, e.g. t_im_inv_realbalance_a. With
     * no non-predicted records there is no query and no update.
     */
    private static void rollOldBalanceLockQty(Map<Long, Object[]> reserveParamsMap, Map<Long, Object[]> oldBalParamsMap,
            Map<Object, DynamicObject> notPrectToDymMap, DBRoute scmRoute, String table) {
        Set<Object> bfReserveIds = notPrectToDymMap.keySet();
        if (bfReserveIds.isEmpty()) {
            return;
        }
        DataSet oldReserveRecords =
                QueryServiceHelper.queryDataSet(ReserveService.class.getName(),
                        "msmod_reserve_record", "id,bal_id",
                        new QFilter("id", "in", bfReserveIds).toArray(), null);
        while (oldReserveRecords.hasNext()) {
            Row next = oldReserveRecords.next();
            Long reserveId = next.getLong("id");
            Long balId = next.getLong("bal_id");
            // Only before records that received quantities in this call are counted.
            Object[] reserveObj = reserveParamsMap.get(reserveId);
            if (reserveObj == null) {
                continue;
            }
            Object[] balObj = oldBalParamsMap.get(balId);
            if (balObj == null) {
                balObj = new Object[] {reserveObj[0], reserveObj[1], reserveObj[2], balId};
                oldBalParamsMap.put(balId, balObj);
            } else {
                balObj[0] = ((BigDecimal) balObj[0]).add((BigDecimal) reserveObj[0]);
                balObj[1] = ((BigDecimal) balObj[1]).add((BigDecimal) reserveObj[1]);
                balObj[2] = ((BigDecimal) balObj[2]).add((BigDecimal) reserveObj[2]);
            }
        }
        String balSql =
                "update " + table + "_a  set flockbaseqty = flockbaseqty + ?"
                        + " ,flockqty = flockqty + ? ,flockqty2nd = flockqty2nd + ?"
                        + " where fid = ?";
        executeBatchRecordSql(oldBalParamsMap, balSql, scmRoute);
    }

    private static void executeMethod(String sql, List<Object[]> pramsList, DBRoute scmRoute) {
        DB.executeBatch(scmRoute, sql, pramsList);
    }

    public static boolean getAggregate() {
        return ReserveAggregateHelper.isAggregate();
    }

    public static boolean aggregateInit() {
        return ReserveAggregateHelper.isAggregateInit();
    }

    public static Map<String, Boolean> totalAggQty() {
        return ReserveAggregateHelper.totalAggQty();
    }

    public static Map<String, String> controLevel() {
        return ReserveAggregateHelper.controLevel();
    }

    /**
     * Returns getBillColMap of the realbalance-to-std-field mapping; colsBillMap below returns
     * getBalColMap of the same mapping.
     */
    public static Map<String, String> colsMap() {
        return ColsMapHelper
                .findBillColMaps("im_inv_realbalance", "msmod_std_inv_field")
                .getBillColMap();
    }

    public static Map<String, String> colsBillMap() {
        return ColsMapHelper
                .findBillColMaps("im_inv_realbalance", "msmod_std_inv_field")
                .getBalColMap();
    }

    public static List<String> getAggregateField() {
        return ReserveAggregateHelper.getAggregateField();
    }

    public static List<ComboItem> getEffectiveSchemeItem(String billName, long billId) {
        return ColsMapHelper.getEffectiveSchemeItem(billName, billId);
    }

    /**
     * Hook for balance updates. A forward operation (per the update rule) updates stock info for
     * replacements and releases the bills' reservations, throwing the release message on failure.
     * A reverse operation first tries replacement reversal and returns at once if that handled the
     * bills; otherwise it reverses the releases. Paths that reach the end run
     * NegativeChecker.check4Update. Step durations are logged.
     */
    public static void dealReserveForInvCheck(BalanceUpdateArgs args) {
        UpdateCtx ctx = args.getCtx();
        String op = ctx.getOp();
        Set<Object> billIdSet = ctx.getBillIds();
        String entityNumber = ctx.getEntityNumber();

        // Copies the bill id set into an array so it can be serialised as a JSON id list, e.g. ids
        // 5 and 9 give "[5,9]" in set iteration order.
        Object[] ids = new Object[billIdSet.size()];
        ReserveLogHelper.writeCollectInfo(ids.length, 0L, entityNumber, Collections.emptyMap());
        int i = 0;
        for (Object id : billIdSet) {
            ids[i] = id;
            i++;
        }

        String idString = JSON.toJSONString(ids);
        UpdateRule rule = args.getRule();

        long t1 = System.currentTimeMillis();
        // The update's operation becomes the operation name unconditionally, so the steps below
        // run under it.
        ThreadCache.put("ReserveOpName", op);
        if (rule.isForwardOp(op)) {
            ReserveReplaceService.dealStockInfo(args);
            long t2 = System.currentTimeMillis();
            logger.info("dealReserveForInvCheck===dealStockInfo===cost time===" + (t2 - t1));
            OperationResult releaseResult =
                    ReserveService.doAuditReleaseReserveOp(entityNumber, idString, op);
            long t3 = System.currentTimeMillis();
            logger.info("reserveReleaseByBill===doAuditReleaseReserveOp===cost time===" + (t3 - t2));
            // A null result, or a failure without a message, does not stop the update.
            if (releaseResult != null && !releaseResult.isSuccess() && releaseResult.getMessage() != null) {
                throw new KDBizException(releaseResult.getMessage());
            }
        } else {
            // unReplace runs its own NegativeChecker call, so the early return skips only the
            // un-release and the final check.
            if(unReplace(args, ctx, billIdSet)) return;

            long t2 = System.currentTimeMillis();
            logger.info("dealReserveForInvCheck===unReplace===cost time===" + (t2 - t1));
            ReserveService.unReleaseReserve(entityNumber, idString, op);
            long t3 = System.currentTimeMillis();
            logger.info("dealReserveForInvCheck===unReleaseReserve===cost time===" + (t3 - t2));
        }
        long t4 = System.currentTimeMillis();
        NegativeChecker.check4Update(args);
        long t5 = System.currentTimeMillis();
        logger.info("dealReserveForInvCheck===check4Update===cost time===" + (t5 - t4));
    }

    /**
     * Reverses replacement when the UnReserveReplace config lists the operation. billoperation is
     * searched for the op wrapped in commas, so op audit matches ",audit," within ",save,audit,".
     * The bills are reduced to those with replacements. If any remain, unReserveRecordReplace
     * returns [route, sql, params] triples, the negative check runs, and then each complete triple
     * is executed as a batch. Returns true only when this reversal ran.
     */
    private static boolean unReplace(BalanceUpdateArgs args, UpdateCtx ctx, Set<Object> billIdSet) {
        ThreadCache.put("ReserveOpType", "unreplace");
        DynamicObject serviceCfg =
                ReserveServiceCfgFilterHelper.ReserveServiceDynamic(ctx.getEntityNumber(), "UnReserveReplace");

        String opName = org.apache.commons.lang3.StringUtils.join(new String[] {",", ctx.getOp(), ","});
        if (serviceCfg != null && serviceCfg.getString("billoperation").indexOf(opName) > -1) {
            Set<Object> realBillIdSet =
                    kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper.getReserveReplaceRealIdSet(
                            "UnReserveReplace", ctx.getEntityNumber(), billIdSet, ctx.getOp());
            if (realBillIdSet.size() > 0) {
                BalanceTB tb = args.getRule().getBalanceTB();
                List<Object[]> result =
                        ReserveReplaceService.unReserveRecordReplace(realBillIdSet, ctx.getEntityNumber(),
                                tb.getDbRoute(), false);
                NegativeChecker.check4Update(args);
                if(result !=null){
                    for(Object[] obj:result){
                        // Triples with a null element are skipped instead of executed.
                        if(obj == null) continue;
                        if(obj[0] == null || obj[1] == null || obj[2] == null) continue;
                        kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper.executeBatchRecordSql(
                                (Map<Long, Object[]>) obj[2], obj[1].toString(), (DBRoute) obj[0]);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public static OperationResult dealAuToReserve(String billName, DynamicObject[] requestBillArray,
            boolean isFromListForm, String opName) {
        // Auto-reserves bills. A single bill from a form (not a list) is filtered by the
        // MpsAutoReserve config, and is refused with the message from checkBOTPExitReserveRecord
        // when scm parameter INV0006 is off. Otherwise the bills are reloaded by id and filtered
        // by config. With INV0006 off they are also filtered by filterValidateReserveBills, whose
        // tips are placed before the reserve result's message.
        long t1 = System.currentTimeMillis();
        OperationResult result = new OperationResult();
        String mpsAutoReserve = "MpsAutoReserve";
        boolean isAllowReserve = ReserveCommonHelper.getScmParam("INV0006");
        ReserveLogHelper.writeCollectInfo(requestBillArray.length, 0L, billName, Collections.emptyMap());
        if (isFromListForm == false && requestBillArray.length == 1) {
            requestBillArray =
                    ReserveServiceCfgFilterHelper.canReserveBillIdDynamic(mpsAutoReserve, billName, requestBillArray, opName);
            if (requestBillArray.length > 0) {
                String exitReserveRecordMsg =
                        ReserveHelper.checkBOTPExitReserveRecord(billName, requestBillArray[0].getLong("id"));
                if (exitReserveRecordMsg != null && !isAllowReserve) {
                    result.setSuccess(false);
                    result.setMessage(exitReserveRecordMsg);
                    return result;
                }
                result = autoReserve(billName, requestBillArray);
            }
        } else {
            List<Object> ids = new ArrayList<>(requestBillArray.length);
            for (DynamicObject data : requestBillArray) {
                ids.add(data.getPkValue());
            }
            DynamicObject[] requestBillFromDB =
                    BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(billName));
            // If the reload returns a different number of bills than ids, the passed array is used
            // as it is.
            if(ids.size() != requestBillFromDB.length){
                requestBillFromDB = requestBillArray;
            }
            requestBillFromDB =
                    ReserveServiceCfgFilterHelper.canReserveBillIdDynamic(mpsAutoReserve, billName, requestBillFromDB, opName);
            if (requestBillFromDB.length > 0) {

                StringBuilder tipSb = new StringBuilder();
                if (!isAllowReserve) {
                    requestBillFromDB = ReserveHelper.filterValidateReserveBills(billName, requestBillFromDB, tipSb);
                }
                result = autoReserve(billName, requestBillFromDB);
                // Example: tips "T;" and result message "M" give "T;M"; a blank result message
                // leaves just the tips.
                if (tipSb.length() > 0) {
                    String message = result.getMessage();
                    if (StringUtils.isNotBlank(message)) {
                        tipSb.append(message);
                    }
                    result.setMessage(tipSb.toString());
                }
            }
        }
        long t2 = System.currentTimeMillis();
        logger.info("dealAuToReserve===cost time===" + (t2 - t1));
        return result;
    }

    /**
     * @param billName 预留需求模型
     * @param requestBillArray 参与预留的需求单原型
     * @param isFromListForm 是否来自列表调用
     * @param opName 执行接口
     * @param custParams 自定义参数
     */
    public static OperationResult dealAuToReserve(String billName, DynamicObject[] requestBillArray,
            boolean isFromListForm, String opName, Map<String, String> custParams) {
        // Same flow as the overload above, with custParams passed to each autoReserve call.
        long t1 = System.currentTimeMillis();
        OperationResult result = new OperationResult();
        String mpsAutoReserve = "MpsAutoReserve";
        boolean isAllowReserve = ReserveCommonHelper.getScmParam("INV0006");
        ReserveLogHelper.writeCollectInfo(requestBillArray.length, 0L, billName, Collections.emptyMap());
        if (isFromListForm == false && requestBillArray.length == 1) {
            requestBillArray =
                    ReserveServiceCfgFilterHelper.canReserveBillIdDynamic(mpsAutoReserve, billName, requestBillArray, opName);
            if (requestBillArray.length > 0) {
                String exitReserveRecordMsg =
                        ReserveHelper.checkBOTPExitReserveRecord(billName, requestBillArray[0].getLong("id"));
                if (exitReserveRecordMsg != null && !isAllowReserve) {
                    result.setSuccess(false);
                    result.setMessage(exitReserveRecordMsg);
                    return result;
                }
                result = autoReserve(billName, requestBillArray, custParams);
            }
        } else {
            List<Object> ids = new ArrayList<>(requestBillArray.length);
            for (DynamicObject data : requestBillArray) {
                ids.add(data.getPkValue());
            }
            DynamicObject[] requestBillFromDB =
                    BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(billName));
            if(ids.size() != requestBillFromDB.length){
                requestBillFromDB = requestBillArray;
            }
            requestBillFromDB =
                    ReserveServiceCfgFilterHelper.canReserveBillIdDynamic(mpsAutoReserve, billName, requestBillFromDB, opName);
            if (requestBillFromDB.length > 0) {

                StringBuilder tipSb = new StringBuilder();
                if (!isAllowReserve) {
                    requestBillFromDB = ReserveHelper.filterValidateReserveBills(billName, requestBillFromDB, tipSb);
                }
                result = autoReserve(billName, requestBillFromDB, custParams);
                if (tipSb.length() > 0) {
                    String message = result.getMessage();
                    if (StringUtils.isNotBlank(message)) {
                        tipSb.append(message);
                    }
                    result.setMessage(tipSb.toString());
                }
            }
        }
        long t2 = System.currentTimeMillis();
        logger.info("dealAuToReserve===cost time===" + (t2 - t1));
        return result;
    }

    /**
     * 无预留方案预留
     * @param balNumber 供应对象
     * @param billName 需求对象
     * @param isAggregate 是否按总量预留
     * @param paramMap 预留参数
     */
    public static InventorySearchResult reserveBatchNoScheme(String balNumber, String billName,
            boolean isAggregate, List<Map<String, Object>> paramMap) {
        // Reserves supply chosen by the caller without a reservation scheme. Each parameter row
        // names a demand entry, a supply (invId/invEntryId, or an aggregate id) and quantities.
        // Rows are validated and turned into fully successful entry results with one supply each.
        // These become aggregate or detail reserve records against the loaded request bills and
        // are saved through createReserveRecordNew. The result carries the built records or an
        // error message.
        InventorySearchResult result = new InventorySearchResult();
        // Every row must carry these keys with non-null values; checkCanNotReserve enforces this
        // before any query.
        List<String> filedList = Arrays.asList("billId", "billEntryId", "billEntrySeq", "invId", "invEntryId",
                "baseQty", "qty", "qty2nd", "org", "material", "isPredict");
        ColsMap billColMap = ColsMapHelper.findBillColMap(billName, "msmod_std_request_bill");
        ColsMap balColMap = null;
        if ("msmod_reserveaggre".equals(balNumber)) {
            // 供应为总量时取总量的字段映射
            balColMap = ColsMapHelper.findBillColMap("msmod_reserveaggre",
                    "msmod_std_inv_field");
        } else {
            balColMap = ColsMapHelper.findBillColMap(balNumber, "msmod_std_inv_field");
        }
        if (checkCanNotReserve(balNumber, billName, paramMap, result, filedList, billColMap, balColMap)) {
            return result;
        }
        // 最终要插入的数据
        List<DynamicObject> billReserveRecordList = new LinkedList<>();

        try {
            List<EntryReserveResult> entryReserveResultList = new ArrayList<>(8);
            Map<Object, Object> entryIdBillIdMap = new HashMap<>(paramMap.size());
            List<Long> invId = new ArrayList<>(paramMap.size());
            StringBuilder qtyErrorSb = new StringBuilder();
            // isPredict is overwritten by each row, so the last row's flag decides whether
            // aggInvMap is queried below.
            boolean isPredict = false;
            for (Map<String, Object> map : paramMap) {
                entryIdBillIdMap.put(map.get("billEntryId"), map.get("billId"));
                invId.add((Long) map.get("invId"));
                isPredict = (Boolean) map.get("isPredict");
                // Negative quantities from all rows are collected into one message before anything
                // is written; zero passes. The values must be BigDecimal for these casts.
                if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("baseQty")) > 0) {
                    qtyErrorSb.append("billEntryId:").append(map.get("billEntryId")).append(
                            ResManager.loadKDString("{0} 不能小于0。", "ReserveService_16", "mpscmm-mscommon-reserve",
                                    new Object[] {"baseQty"}));
                }
                if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("qty")) > 0) {
                    qtyErrorSb.append("billEntryId:").append(map.get("billEntryId")).append(
                            ResManager.loadKDString("{0} 不能小于0。", "ReserveService_16", "mpscmm-mscommon-reserve",
                                    new Object[] {"qty"}));
                }
                if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("qty2nd")) > 0) {
                    qtyErrorSb.append("billEntryId:").append(map.get("billEntryId")).append(
                            ResManager.loadKDString("{0} 不能小于0。", "ReserveService_16", "mpscmm-mscommon-reserve",
                                    new Object[] {"qty2nd"}));
                }
            }
            if (qtyErrorSb.length() > 0) {
                result.setSuccess(false);
                result.setErrMsg(qtyErrorSb.toString());
                return result;
            }
            Map<Long, Long> aggInvMap = new HashMap<>(16);
            // For non-predicted supply, aggInvMap maps supply ids to aggregate ids;
            // buildStdInvResult uses 0 for ids without one.
            if (!isPredict) {
                // 查询出需求或对象关联的聚合供应信息库存id
                aggInvMap = kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper.getAggInvMap(balNumber, invId, null);
            }
            List<String> aggFieldList = ReserveAggregateHelper.getAggregateField();
            // 查询总量的维度字段信息
            Map<Object, DynamicObject> aggMap =
                    getAggInfoMap(isAggregate, invId, aggFieldList, balColMap);

            // Each row becomes its own entry result, so two rows for the same entry give two
            // results.
            for (Map<String, Object> map : paramMap) {
                buildEntryReserveResult(balNumber, isAggregate, entryReserveResultList, map, aggMap, aggFieldList,
                        aggInvMap);
            }
            // 查询需求单据
            Map<Object, DynamicObject> requestBillMap = getRequestBillMap(billName, paramMap, billColMap);
            ReserveRecordHelper.initSelectInfo();
            List<StdInvResult> stdInvResults = new ArrayList<>(8);
            for (int i = 0; i < entryReserveResultList.size(); i++) {
                stdInvResults.addAll(entryReserveResultList.get(i).getStdInvResultList());
            }
            Map<Object, DynamicObject> supInfoMap = ReserveRecordHelper.getSupInfoMap(stdInvResults);
            // 供应到期信息
            Map<Long, Integer> entryIdExpireDateMap =
                    ReserveRecordHelper.getInventoryExpireMap(stdInvResults, null);
            for (EntryReserveResult entryResult : entryReserveResultList) {
                List<StdInvResult> stdInv = entryResult.getStdInvResultList();
                // The bill is found through the entry-id-to-bill-id map; rows sharing an entry id
                // use the bill id of the last such row.
                DynamicObject requestBill = requestBillMap.get(entryIdBillIdMap.get(entryResult.getEntryId()));
                DynamicObject scheme = null;
                // 构建ReserveContext
                ReserveContext context = new ReserveContext(requestBill, scheme);
                context.setReserveType("4");
                if (isAggregate) {
                    ReserveRecordHelper.createAggregateReserveRecord(entryResult, context, billReserveRecordList,
                            stdInv, entryIdExpireDateMap);
                } else {
                    ReserveRecordHelper.createDetailReserveRecord(entryResult, context, billReserveRecordList, stdInv,
                            supInfoMap, entryIdExpireDateMap);
                }
            }
            // The tags are set just before saving and overwrite any earlier name, so the records
            // are created under Extension / autoreserve.
            ThreadCache.put("ReserveOpName", "Extension");
            ThreadCache.put("ReserveOpType", "autoreserve");
            ReserveRecordHandler.createReserveRecordNew(billReserveRecordList);
        } catch (Exception e) {
            logger.error("reserveBatchNoScheme error", e);
            result.setSuccess(false);
            result.setErrMsg(e.getMessage());
            return result;
        }
        result.setSuccess(true);
        DynamicObjectCollection col = new DynamicObjectCollection();
        col.addAll(billReserveRecordList);
        result.setCol(col);
        return result;
    }

    /**
     * For aggregate reservation, reads the aggregate dimension fields of the given aggregate ids
     * and aliases each mapped column to its field name: field f with column c gives "c as f". Rows
     * are keyed by id. For detail reservation the map stays empty.
     */
    private static Map<Object, DynamicObject> getAggInfoMap(boolean isAggregate, List<Long> invId,
            List<String> aggFieldList, ColsMap balColMap) {
        Map<Object, DynamicObject> aggMap = new HashMap<>(invId.size());
        if (isAggregate) {
            Map<String, String> colsMap = balColMap.getBalColMap();
            StringBuilder sb = new StringBuilder();
            for (String field : aggFieldList) {
                sb.append(colsMap.get(field)).append(" as ").append(field).append(",");
            }
            sb.append("id");
            QFilter qFilter = new QFilter("id", "in", invId);
            DynamicObjectCollection col = QueryServiceHelper.query("msmod_reserveaggre", sb.toString(),
                    qFilter.toArray());
            for (DynamicObject obj : col) {
                aggMap.put(obj.getLong("id"), obj);
            }
        }
        return aggMap;
    }

    private static void buildEntryReserveResult(String balNumber, boolean isAggregate,
            List<EntryReserveResult> entryReserveResultList, Map<String, Object> map,
            Map<Object, DynamicObject> aggMap, List<String> aggFieldList, Map<Long, Long> aggInvMap) {
        // Builds one entry result per row, marked FullSuccess, whose reserved quantities are the
        // row's own quantities.
        List<StdInvResult> stdInvResults = new LinkedList<>();
        StdInvResult stdInvResult =
                buildStdInvResult(balNumber, isAggregate, map, aggMap, aggFieldList, aggInvMap);
        stdInvResults.add(stdInvResult);
        EntryReserveResult entryResult = new EntryReserveResult();
        entryResult.setEntryId(map.get("billEntryId"));
        entryResult.setSeq((Integer) map.get("billEntrySeq"));
        entryResult.setReservedBaseQty((BigDecimal) map.get("baseQty"));
        entryResult.setReservedQty((BigDecimal) map.get("qty"));
        entryResult.setReservedQty2nd((BigDecimal) map.get("qty2nd"));
        entryResult.setReserveResultType(ReserveResultType.FullSuccess);
        entryResult.setStdInvResultList(stdInvResults);
        entryReserveResultList.add(entryResult);
    }

    /**
     * Builds the supply description for a row. Aggregate rows point at the aggregate id, have id
     * and entryid 0, and copy the aggregate dimension values; an invId with no row in aggMap
     * throws. Detail rows point at invId/invEntryId, with aggid from aggInvMap or 0.
     */
    private static StdInvResult buildStdInvResult(String balNumber, boolean isAggregate, Map<String, Object> map,
            Map<Object, DynamicObject> aggMap, List<String> aggFieldList, Map<Long, Long> aggInvMap) {
        StdInvResult stdInvResult = new StdInvResult();
        stdInvResult.setBaseQty((BigDecimal) map.get("baseQty"));
        stdInvResult.setQty((BigDecimal) map.get("qty"));
        stdInvResult.setQty2nd((BigDecimal) map.get("qty2nd"));
        stdInvResult.setPredict((Boolean) map.get("isPredict"));
        Map<String, Object> invInfo = new HashMap<>(8);
        invInfo.put("source_bal_obj", balNumber);
        invInfo.put("source_type", "1");
        invInfo.put("org", map.get("org"));
        invInfo.put("materiel", map.get("material"));
        if (isAggregate) {
            invInfo.put("aggid", map.get("invId"));
            // 总量预留无明细供应对象
            invInfo.put("id", 0L);
            invInfo.put("entryid", 0L);
            DynamicObject obj = aggMap.get(map.get("invId"));
            if (obj == null) {
                throw new KDBizException("invId is not exit.");
            }
            for (String field : aggFieldList) {
                invInfo.put(field, obj.get(field));
            }
        } else {
            if (aggInvMap.get(map.get("invId")) == null) {
                invInfo.put("aggid", 0L);
            } else {
                invInfo.put("aggid", aggInvMap.get(map.get("invId")));
            }
            invInfo.put("id", map.get("invId"));
            invInfo.put("entryid", map.get("invEntryId"));
        }

        stdInvResult.setInvInfo(invInfo);
        return stdInvResult;
    }

    /**
     * Loads the rows' request bills by id, selecting the mapping's field values as filtered by
     * getNeedSelectFields, and keys them by primary key.
     */
    private static Map<Object, DynamicObject> getRequestBillMap(String billName, List<Map<String, Object>> paramMap,
            ColsMap billColsMap) {
        Set<Long> requestBillIdSet = new HashSet<>(paramMap.size());
        for (Map<String, Object> map : paramMap) {
            requestBillIdSet.add((Long) map.get("billId"));
        }
        Map<String, String> billColMap = billColsMap.getBalColMap();
        Collection<String> allFields = billColMap.values();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billName);
        String selectBillFields = ReserveRecordHelper.getNeedSelectFields(allFields, dataEntityType);

        QFilter qFilter = new QFilter("id", "in", requestBillIdSet);
        DynamicObject[] requestBillArray = BusinessDataServiceHelper.load(billName, selectBillFields, qFilter.toArray());
        Map<Object, DynamicObject> requestBillMap = new HashMap<>(requestBillArray.length);
        for (DynamicObject requestBill : requestBillArray) {
            requestBillMap.put(requestBill.getPkValue(), requestBill);
        }
        return requestBillMap;
    }

    /**
     * Returns true after filling result when there are no rows, when a mapping is absent, or when
     * any row lacks a required key. The message has a header for every row, followed by that row's
     * absent keys. Example: with two rows where row 1 lacks qty, the message is the header for row
     * 0, then the header for row 1 followed by "qty,".
     */
    private static boolean checkCanNotReserve(String balNumber, String billName, List<Map<String, Object>> paramMap,
            InventorySearchResult result, List<String> filedList, ColsMap billColMap, ColsMap balColMap) {
        if (paramMap == null || paramMap.size() == 0) {
            result.setSuccess(false);
            result.setErrMsg(ResManager.loadKDString("{0}不能为空。", "ReserveService_12", "mpscmm-mscommon-reserve",
                    new Object[] {"paramMap"}));
            return true;
        }
        if (balColMap == null) {
            result.setSuccess(false);
            result.setErrMsg(ResManager.loadKDString(
                    "请检查预留供应对象“ {0} ”和预留供应模型的预留映射配置。","ReserveService_13", "mpscmm-mscommon-reserve",
                    new Object[] {balNumber }));
            return true;
        }
        if (billColMap == null) {
            result.setSuccess(false);
            result.setErrMsg(ResManager.loadKDString(
                    "请检查需求单据“ {0} ”和预留需求模型的预留映射配置。","ReserveService_14", "mpscmm-mscommon-reserve",
                    new Object[] {billName }));
            return true;
        }
        StringBuilder fieldSb = new StringBuilder();
        int i = 0;
        boolean isError = false;
        for (Map<String, Object> param : paramMap) {
            fieldSb.append(ResManager.loadKDString("第 {0} 行缺少字段：","ReserveService_15", "mpscmm-mscommon-reserve",
                    new Object[] {i}));
            for (String fieldName : filedList) {
                if (param.get(fieldName) == null) {
                    fieldSb.append(fieldName).append(",");
                    isError = true;
                }
            }
            i++;
        }
        if (isError) {
            result.setSuccess(false);
            result.setErrMsg(fieldSb.toString());
            return true;
        }
        return false;
    }

    /**
     * 无预留方案批量预留，返回序列化后的结果
     * @param balNumber 供应对象
     * @param billName 需求对象
     * @param isAggregate 是否按总量预留
     * @param paramMap 预留参数
     * @return 预留结果
     */
    public static String reserveBatchFree(String balNumber, String billName, boolean isAggregate,
            List<Map<String, Object>> paramMap) {
        InventorySearchResult result =
                ReserveService.reserveBatchNoScheme(balNumber, billName, isAggregate, paramMap);
        return SerializationUtils.toJsonString(result);
    }

    /**
     * 在独立事务中执行无预留方案批量预留，失败时回滚
     * @param balNumber 供应对象
     * @param billName 需求对象
     * @param isAggregate 是否按总量预留
     * @param paramMap 预留参数
     * @return 预留结果
     */
    public static String reserveBatchFreeHaveTrans(String balNumber, String billName, boolean isAggregate,
            List<Map<String, Object>> paramMap) {
        // reserveBatchNoScheme reports failures as a result instead of throwing, so a failed
        // result is turned into an exception here to roll back the new transaction. The caught
        // message then becomes the returned error.
        InventorySearchResult reserveResult = new InventorySearchResult();
        try (TXHandle tx = TX.requiresNew("MpsReserveService-reserveBatchFreeHaveTrans")){
            try {
                reserveResult = ReserveService.reserveBatchNoScheme(balNumber, billName, isAggregate, paramMap);
                if(!reserveResult.isSuccess()) {
                    throw new KDBizException(reserveResult.getErrMsg());
                }
            } catch (Exception e) {
                logger.error("reserveBatchFreeHaveTrans error", e);
                tx.markRollback();
                reserveResult.setSuccess(false);
                reserveResult.setErrMsg(e.getMessage());
            }
        }
        return SerializationUtils.toJsonString(reserveResult);
    }

    /**
     * 构建释放操作记录，供异常时由轮询任务回滚使用
     * @param billName 单据名称
     * @param ids 单据id的json数据，如：[1, 2]
     * @param opType 释放操作的类型
     * @return 释放操作记录
     */
    public static DynamicObject buildReleaseOpRecord(String billName, String ids, String opType) {
        // Saves an msmod_release_op row in its own transaction, with status INIT, the creator, the
        // current time, the bill name, the id list and the op type, so it stays even if the caller
        // rolls back. The saved object is returned, and callers read its id.
        try (TXHandle tx = TX.requiresNew("buildReleaseOpRecord")) {
            try {
                DynamicObject record = BusinessDataServiceHelper
                        .newDynamicObject("msmod_release_op");
                long userId = RequestContext.get().getCurrUserId();
                Date date = new Date();
                record.set("creater", userId);
                record.set("createdate", date);
                record.set("opstatus", "INIT");
                record
                        .set("billname", billName);
                record.set("idlist_tag", ids);
                record.set("optype", opType);
                SaveServiceHelper.save(new DynamicObject[] {record});
                return record;
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 为每条预留记录生成一条REMOVE操作记录（已存在的跳过），供异常时由轮询任务回滚使用
     * @param records 删除的预留记录
     */
    public static void buildRemoveOpRecordByReserveRecord(Collection<DynamicObject> records) {
        // Writes one REMOVE op row for each reserve record that has none yet, storing the single
        // record id in idlist_tag, which reserveRemove(long, String) parses. Null or empty input
        // does nothing. No transaction of its own is opened here.
        if (records == null || records.isEmpty()) {
            return;
        }
        List<String> idList = new ArrayList<>(records.size());
        for (DynamicObject reserveRecord : records) {
            idList.add(reserveRecord.getString("id"));
        }
        Set<String> existRecordIds = getRemoveOpRecordDataId("msmod_reserve_record", idList);
        List<DynamicObject> releaseOpRecList = new ArrayList<>(records.size());
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (DynamicObject record : records) {
            String recordId = record.getString("id");
            if (existRecordIds.contains(recordId)) {
                continue;
            }
            DynamicObject opRecord = BusinessDataServiceHelper
                    .newDynamicObject("msmod_release_op");
            String billName = record.getDataEntityType().getName();
            opRecord.set("creater", userId);
            opRecord.set("createdate", date);
            opRecord.set("opstatus", "INIT");
            opRecord.set("billname", billName);
            opRecord.set("idlist_tag", record.getString("id"));
            opRecord.set("optype", "REMOVE");
            releaseOpRecList.add(opRecord);
        }
        if (!releaseOpRecList.isEmpty()) {
            SaveServiceHelper.save(releaseOpRecList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除释放操作记录
     * @param recordId 释放操作记录ID
     */
    public static void deleteReleaseOpRecord(long recordId) {
        try (TXHandle tx = TX.requiresNew("deleteReleaseOpRecord")) {
            try {
                QFilter qFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 删除预留记录对应的REMOVE操作记录
     * @param records 删除的预留记录
     */
    public static void deleteRemoveOpRecordByReserveRecord(Collection<DynamicObject> records) {
        // Finds the REMOVE op rows of msmod_reserve_record whose idlist_tag is one of the records'
        // ids and deletes them; records without an op row are passed over.
        if (records == null || records.isEmpty()) {
            return;
        }
        List<String> idList = new ArrayList<>(records.size());
        for (DynamicObject reserveRecord : records) {
            idList.add(reserveRecord.getString("id"));
        }
        QFilter qFilter = new QFilter("billname", "=", "msmod_reserve_record");
        qFilter.and("optype", "=", "REMOVE");
        DynamicObjectCollection removeOpRecord = QueryServiceHelper.query("msmod_release_op", "idlist_tag,id",
                qFilter.toArray());
        if (removeOpRecord == null || removeOpRecord.isEmpty()) {
            return;
        }
        Set<Long> idSet = new HashSet<>(removeOpRecord.size());
        for (DynamicObject opRecord : removeOpRecord) {
            String recordId = opRecord.getString("idlist_tag");
            long id = opRecord.getLong("id");
            if (idList.contains(recordId)) {
                idSet.add(id);
            }
        }
        QFilter delQf = new QFilter("id", "in", idSet);
        DeleteServiceHelper.delete("msmod_release_op", delQf.toArray());
    }

    /**
     * Returns the idlist_tag values of billName's REMOVE op rows that appear in ids. All REMOVE
     * rows of that bill name are read and matched in memory.
     */
    public static Set<String> getRemoveOpRecordDataId(String billName, List<String> ids) {
        QFilter qFilter = new QFilter("billname", "=", billName);
        qFilter.and("optype", "=", "REMOVE");
        DynamicObjectCollection removeOpRecord = QueryServiceHelper.query("msmod_release_op", "idlist_tag,id",
                qFilter.toArray());
        if (removeOpRecord == null || removeOpRecord.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> idSet = new HashSet<>(removeOpRecord.size());
        for (DynamicObject opRecord : removeOpRecord) {
            String id = opRecord.getString("idlist_tag");
            if (ids.contains(id)) {
                idSet.add(id);
            }
        }
        return idSet;
    }

    /**
     * 释放预留回滚，并删除对应的释放操作记录
     */
    public static void releaseReserveRollBack(long recordId, String billName, String ids) {
        // Replays a failed release: the active release records of the JSON id list go to
        // releaseReserveRollBackQty, then the op row is deleted in the same transaction. If the
        // replay fails, the row stays for the next polling run.
        try (TXHandle tx = TX.requiresNew("releaseReserveRollBack")) {
            try {
                // The (Object[]) cast lets Arrays.asList build a List<Object> from the Long[] that
                // fastjson returns.
                List<Object> idArrList =(Arrays.asList((Object[]) JSON.parseObject(ids, Long[].class)));
                ReserveRecordHandler.releaseReserveRollBackQty(matchUnReleaseRecord(idArrList, billName));
                //删除释放操作记录
                QFilter qFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 反向释放预留回滚
     */
    public static void unReleaseReserveRollBack(long recordId, String ids) {
        // Undoes an un-release using the bills' release records that are marked deleted
        // (deletestatus "1"). Their quantities are subtracted from their reserve records by SQL.
        // The records are reloaded, given negated totals and the release's bill-side fields, and
        // passed to releaseReserveRecord and the op log. The release records are marked active
        // again with deletestatus '0', and op row recordId is deleted last.
        try (TXHandle tx = TX.requiresNew("unReleaseReserveRollBack")) {
            try {
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                QFilter releaseFilter = new QFilter("billid", "in", idArr);
                releaseFilter = releaseFilter.and("deletestatus", "=", "1");
                DynamicObjectCollection releaseCol = QueryServiceHelper.query("msmod_release_record",
                        "id,reserve_record,base_qty,qty,qty2nd,billid,billno,bill_obj,entryid", releaseFilter.toArray(),
                        null);

                // recordParamList keeps one array per release record for the SQL, while
                // releaseQtyMap sums per reserve record. Example: two release records of reserve
                // record 9 with base 2 and 3 subtract 2 and 3 in two statements, and their total
                // of 5 is set as -5 below.
                List<Object[]> recordParamList = new ArrayList<>(releaseCol.size());
                List<Object[]> paramList = new ArrayList<>(releaseCol.size());
                Map<Long, Object[]> releaseQtyMap = new HashMap<>(releaseCol.size());
                Map<Long, Object[]> releaseBalMap = new HashMap<>(releaseCol.size());
                for (int i = 0; i < releaseCol.size(); i++) {
                    DynamicObject release = (DynamicObject) releaseCol.get(i);
                    Object[] param = new Object[] {release.getBigDecimal("base_qty"),
                            release.getBigDecimal("qty"),
                            release.getBigDecimal("qty2nd"),
                            release.getLong("reserve_record")};
                    recordParamList.add(param);
                    paramList.add(new Object[] {release.getLong("id")});
                    long reserveRecordId = release.getLong("reserve_record");
                    Object[] qtyObj = releaseQtyMap.get(reserveRecordId);
                    if (qtyObj == null) {
                        // 复制一份，避免累加时改动已加入批量SQL的参数
                        qtyObj = param.clone();
                    } else {
                        qtyObj[0] = ((BigDecimal) qtyObj[0])
                                .add(release.getBigDecimal("base_qty"));
                        qtyObj[1] = ((BigDecimal) qtyObj[1])
                                .add(release.getBigDecimal("qty"));
                        qtyObj[2] = ((BigDecimal) qtyObj[2])
                                .add(release.getBigDecimal("qty2nd"));
                    }
                    releaseQtyMap.put(reserveRecordId, qtyObj);
                    Object[] balArr = new Object[4];
                    // Only the last release record per reserve record supplies the bill-side
                    // fields.
                    balArr[0] = release.getString("bill_obj");
                    balArr[1] = release.getLong("billid");
                    balArr[2] = release.getString("billno");
                    balArr[3] = release.getLong("entryid");
                    releaseBalMap.put(reserveRecordId, balArr);
                }
                if (recordParamList.size() > 0) {
                    String reserveRecordSql =
                            "update t_msmod_reserverecord set f_base_qty = f_base_qty - ?,f_qty = f_qty - ?,f_qty2nd = f_qty2nd - ? where fid=?";
                    DB.executeBatch(scmRoute, reserveRecordSql, BalanceHelper.sortSqlParamList(recordParamList));
                    DynamicObject[] col =
                            BusinessDataServiceHelper.load(releaseQtyMap.keySet().toArray(),
                                    EntityMetadataCache.getDataEntityType("msmod_reserve_record"));
                    List<DynamicObject> reserveRecordList = new ArrayList<>(col.length);
                    for (DynamicObject obj : col) {
                        long reserveRecordId = obj.getLong("id");
                        if (releaseQtyMap.get(reserveRecordId) != null) {
                            Object[] qtyObj = releaseQtyMap.get(reserveRecordId);
                            // The reloaded records carry the negated totals, e.g. -5, instead of
                            // their stored quantities when they are handed on.
                            obj.set("base_qty", ((BigDecimal) qtyObj[0]).negate());
                            obj.set("qty", ((BigDecimal) qtyObj[1]).negate());
                            obj.set("qty2nd", ((BigDecimal) qtyObj[2]).negate());
                            // bal_obj and reserve_scheme are read as referenced objects and
                            // replaced by the supply entity number and the scheme id before the
                            // handler call.
                            obj.set("bal_obj", obj.getDynamicObject("bal_obj").getString("number"));
                            obj.set("bal_id", obj.getLong("bal_id"));
                            obj.set("reserve_scheme", obj.getDynamicObject("reserve_scheme").getLong("id"));
                            Object[] balArr = releaseBalMap.get(reserveRecordId);
                            obj.set("bill_obj", balArr[0]);
                            obj.set("bill_id", balArr[1]);
                            obj.set("bill_no", balArr[2]);
                            obj.set("billentry_id", balArr[3]);
                            obj.set("billentry_seq", 0L);
                            reserveRecordList.add(obj);
                        }
                    }
                    ReserveRecordHandler.releaseReserveRecord(reserveRecordList);
                    // unreleaseback is set only when no type is present, so a type set by the
                    // caller, such as releaseback, is kept.
                    if (ThreadCache.get("ReserveOpType") == null) {
                        ThreadCache.put("ReserveOpType", "unreleaseback");
                    }
                    ReserveOpLogHelper.createNewLogByRecord(reserveRecordList, false);
                    String updateSql =
                            "update t_msmod_release_record set fdeletestatus ='0' where fid =?";
                    DB.executeBatch(scmRoute, updateSql, BalanceHelper.sortSqlParamList(paramList));
                }
                // 删除释放操作记录
                QFilter qFilter = new QFilter("id", "=", recordId);
                // The calls from removeAllReserveByBill and its rollback pass 0 here because they
                // created no op row.
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 反向自动预留回滚
     */
    public static void releaseByUnAutoReserve(long recordId, String ids) {
        // Replays an UNAUTORE op row: removes the reserve records of the bill ids in the JSON
        // list, skipping a null or empty list, then deletes the op row in the same transaction.
        try (TXHandle tx = TX.requiresNew("releaseByUnAutoReserve")) {
            try {
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                if (idArr != null && idArr.length > 0) {
                    ReserveRecordHandler.batchReserveRemoveByBillId(new HashSet<>(Arrays.asList(idArr)));
                }
                // 删除释放操作记录
                QFilter qFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 删除已标记删除的释放记录
     */
    public static void deleteUnReleaseData(String ids) {
        // Deletes the bills' release records that are marked deleted, in a new transaction that is
        // rolled back and rethrown on error.
        try (TXHandle tx = TX.requiresNew("unReleaseReserveRollBack")) {
            try {
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                QFilter qFilter = new QFilter("billid", "in", idArr);
                qFilter.and("deletestatus", "=", "1");
                DeleteServiceHelper.delete("msmod_release_record", qFilter.toArray());
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 后台任务轮询回滚
     */
    public static void reservePollingTask() {
        // Scheduled task. It runs AutoTaskHelper.dealHighHotTask, then replays each op row created
        // before the previous full hour according to its type. Finally it deletes release records
        // marked deleted that are older than the same cutoff.
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reservePollingTask")) {
            ThreadCache.put("ReserveOpName", "autoTask");
            AutoTaskHelper.dealHighHotTask();
            // Example: a run at 14:37:12 uses the cutoff 13:00:00, so a row must be more than 97
            // minutes old to be processed.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // 小时向前退一个小时
            cal.add(Calendar.HOUR_OF_DAY, -1);
            // 分秒置零
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            QFilter qFilter = new QFilter("createdate", "<", cal.getTime());
            DynamicObjectCollection opObjList = QueryServiceHelper.query("msmod_release_op",
                    "billname,id,optype,idlist_tag", qFilter.toArray());
            // Each replay opens its own transaction and deletes its op row on success. Exceptions
            // are not caught here, so one failure ends the loop and the remaining rows wait for
            // the next run.
            for (DynamicObject op : opObjList) {
                long recordId = op.getLong("id");
                String opType = op.getString("optype");
                // Rows without an op type, and rows with an unknown type, are left in the table.
                if(StringUtils.isEmpty(opType)){
                    continue;
                }
                switch (opType) {
                    case "RELEASE":
                        // 释放预留回滚
                        releaseReserveRollBack(recordId, op.getString("billname"), op.getString("idlist_tag"));
                        break;
                    case "UNRELEASE":
                        // 反向释放预留回滚
                        unReleaseReserveRollBack(recordId, op.getString("idlist_tag"));
                        break;
                    case "UNAUTORE":
                        // 反向自动预留回滚
                        releaseByUnAutoReserve(recordId, op.getString("idlist_tag"));
                        break;
                    // A REMOVE row holds a single reserve record id, which reserveRemove(long,
                    // String) parses with Long.parseLong.
                    case "REMOVE":
                        // 解除预留回滚
                        reserveRemove(recordId, op.getString("idlist_tag"));
                        break;
                    default:
                        break;
                }
            }
            // Release records marked deleted and created before the cutoff are removed by their
            // own ids.
            QFilter releaseFilter = new QFilter("create_date", "<", cal.getTime());
            releaseFilter = releaseFilter.and("deletestatus", "=", "1");
            DynamicObjectCollection releaseList =
                    QueryServiceHelper.query("msmod_release_record", "id", releaseFilter.toArray());
            if (releaseList.size() > 0) {
                Long[] ids = new Long[releaseList.size()];
                for (int i = 0; i < releaseList.size(); i++) {
                    DynamicObject release = (DynamicObject) releaseList.get(i);
                    ids[i] = release.getLong("id");
                }
                // 删除1个小时以前的已标记删除的释放记录
                DeleteServiceHelper.delete("msmod_release_record", new QFilter("id", "in", ids).toArray());
            }
        }
    }

    public static String checkBOTPExitReserveRecord(String billName, long billId) {
        return ReserveHelper.checkBOTPExitReserveRecord(billName, billId);
    }

    public static Set<Long> filterNoBOTPReserveBill(String billName, Set<Long> billIdSet) {
        return ReserveHelper.filterNoBOTPReserveBill(billName, billIdSet);
    }

    public static void autoCarryReserveOpLog() {
        AutoTaskHelper.autoCarryReserveOpLog();
    }

    /**
     * 按单解除全部预留：先反向替换预留，再反向释放预留，最后终止类释放预留，失败时回滚前面的处理
     * @param billName 需求对象
     * @param billIdSet 需求ID
     * @return 操作结果
     */
    public static OperationResult removeAllReserveByBill(String billName, Set<Object> billIdSet) {
        // Removes reservation effects for the bills in three compensated steps. First comes
        // replacement reversal, whose returned SQL triples run at once. Next, releases are
        // reversed in a new transaction, and if that fails the replacement reversal is undone.
        // Last comes terminal release, and if it fails both earlier steps are undone. Null
        // arguments return a failed result before anything runs.
        OperationResult operationResult = new OperationResult();
        if (billName == null) {
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("{0}不能为空。", "ReserveService_12", "mpscmm-mscommon-reserve",
                            new Object[] {"billName"}));
            return operationResult;
        }
        if (billIdSet == null) {
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("{0}不能为空。", "ReserveService_12", "mpscmm-mscommon-reserve",
                    new Object[]{"billIdSet"}));
            return operationResult;
        }
        ThreadCache.put("ReserveOpName", "chargeagainst");
        ThreadCache.put("ReserveOpType", "unreplace");
        // Runs on scmRoute with false, and the returned [route, sql, params] triples are executed
        // immediately, skipping incomplete ones.
        List<Object[]> result = ReserveReplaceService.unReserveRecordReplace(billIdSet, billName, scmRoute, false);
        if(result !=null){
            for(Object[] obj:result){
                if(obj == null) continue;
                if(obj[0] == null || obj[1] == null || obj[2] == null) continue;
                kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper.executeBatchRecordSql(
                        (Map<Long, Object[]>) obj[2], obj[1].toString(), (DBRoute) obj[0]);
            }
        }

        ThreadCache.put("ReserveOpType", "unrelease");
        // A list copy is needed because matchUnReleaseRecord and terminalReleaseReserve take a
        // List<Object>.
        List<Object> idList = new ArrayList<>(billIdSet.size());
        for (Object o: billIdSet) {
            idList.add(o);
        }
        // 反向释放预留
        try (TXHandle tx2 = TX.requiresNew("removeAllReserveByBill-unrelease")) {
            try {
                ReserveRecordHandler.unReleaseReserveQty(matchUnReleaseRecord(idList, billName), false,false);
            } catch (Exception e) {
                // 回滚反向替换预留
                tx2.markRollback();
                ThreadCache.put("ReserveOpType", "unreplaceback");
                ReserveReplaceService.unReserveReplaceRollBack(billName, billIdSet);
                // Rethrowing after compensation keeps the terminal release from running.
                throw e;
            }
        }
        // 终止类释放预留，失败回滚反向替换预留和反向释放预留。
        ThreadCache.put("ReserveOpType", "release");
        // A null opName means no config filtering. A bill locked elsewhere makes the result fail,
        // which also triggers the compensation below.
        operationResult = terminalReleaseReserve(billName, idList, null);
        if(operationResult !=null && !operationResult.isSuccess()){
            ThreadCache.put("ReserveOpType", "unreplaceback");
            ReserveReplaceService.unReserveReplaceRollBack(billName, billIdSet);
            ThreadCache.put("ReserveOpType", "unreleaseback");
            // Takes back the releases that the un-release step marked deleted; 0L is passed
            // because this path created no op row.
            unReleaseReserveRollBack(0L,JSON.toJSONString(idList));
        }

        return operationResult;
    }

    /**
     * 按单解除全部预留的回滚
     * @param billName 需求对象
     * @param billIdSet 需求ID
     * @return 操作结果
     */
    public static OperationResult removeAllReserveByBillRollBack(String billName, Set<Object> billIdSet) {
        // Undoes removeAllReserveByBill in reverse order. It rolls back the replacement reversal,
        // calls unReleaseReserveRollBack on the release records marked deleted, and then
        // un-releases the endrelease records through unReleaseReServeForRollback without a
        // negative check. The last step's result is returned.
        OperationResult operationResult = new OperationResult();
        if (billName == null) {
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("{0}不能为空。", "ReserveService_12", "mpscmm-mscommon-reserve",
                    new Object[]{"billName"}));
            return operationResult;
        }
        if (billIdSet == null) {
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("{0}不能为空。", "ReserveService_12", "mpscmm-mscommon-reserve",
                    new Object[]{"billIdSet"}));
            return operationResult;
        }
        // 反向替换预留的回滚
        ThreadCache.put("ReserveOpName", "chargeagainstback");
        ThreadCache.put("ReserveOpType", "unreplaceback");
        ReserveReplaceService.unReserveReplaceRollBack(billName, billIdSet);
        // 反向释放预留回滚
        Long[] ids = new Long[billIdSet.size()];
        int i = 0;
        for (Object o: billIdSet) {
            // Ids must be Long; another type throws ClassCastException here, after the replacement
            // rollback has already run.
            ids[i] = (Long)o;
            i++;
        }

        // The type releaseback is kept by unReleaseReserveRollBack, which sets a type only when
        // none exists; the type switches to unreleaseback for the last step.
        ThreadCache.put("ReserveOpType", "releaseback");
        unReleaseReserveRollBack(0L,JSON.toJSONString(ids));
        ThreadCache.put("ReserveOpType", "unreleaseback");
        operationResult = unReleaseReServeForRollback(billName, JSON.toJSONString(ids), false, null);
        return operationResult;
    }

    /**
     * 按操作记录解除预留记录
     * @param recordId 操作记录的id，处理后删除
     * @param ids 预留记录的id
     */
    public static void reserveRemove(long recordId, String ids) {
        // Replays a REMOVE op row, where ids is a single reserve record id. If the record still
        // exists, it is removed, an op log entry is written, and release records are created from
        // it. The op row is then deleted in the same transaction; a record that no longer exists
        // just leads to the op row's deletion.
        try (TXHandle tx = TX.requiresNew("reserveRemove")) {
            try {
                // A non-numeric tag throws NumberFormatException, which rolls back and leaves the
                // op row in place.
                long id = Long.parseLong(ids);
                QFilter qFilter = new QFilter("id", "=", id);
                DynamicObject[] recordDataArr =
                        BusinessDataServiceHelper.load("msmod_reserve_record",
                                "id,base_qty,qty,qty2nd,expiredate,ispredict,bal_obj,reserve_scheme,bal_id,aggregateid,bill_obj,bill_id,bill_no,billentry_id,billentry_seq", qFilter.toArray());
                if (recordDataArr.length > 0) {
                    List<DynamicObject> recordList = new ArrayList<>(recordDataArr.length);
                    recordList.addAll(Arrays.asList(recordDataArr));
                    ReserveRecordHelper.removeReserveRecord(recordList);
                    // 记录预留操作日志及释放记录
                    ReserveOpLogHelper.createNewLogByRecord(recordList, true);
                    ReleaseRecordHelper.createByReserveRecord(recordList, false);
                }
                QFilter delFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", delFilter.toArray());
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Same validation and flow as reserveBatchNoScheme; only the final save differs.
     */
    public static InventorySearchResult reserveBatchNotSup(String balNumber, String billName,
            boolean isAggregate, List<Map<String, Object>> paramMap) {
        InventorySearchResult result = new InventorySearchResult();
        List<String> filedList = Arrays.asList("billId", "billEntryId", "billEntrySeq", "invId", "invEntryId",
                "baseQty", "qty", "qty2nd", "org", "material", "isPredict");
        ColsMap billColMap = ColsMapHelper.findBillColMap(billName, "msmod_std_request_bill");
        ColsMap balColMap = null;
        if ("msmod_reserveaggre".equals(balNumber)) {
            // 供应为总量时取总量的字段映射
            balColMap = ColsMapHelper.findBillColMap("msmod_reserveaggre",
                    "msmod_std_inv_field");
        } else {
            balColMap = ColsMapHelper.findBillColMap(balNumber, "msmod_std_inv_field");
        }
        if (checkCanNotReserve(balNumber, billName, paramMap, result, filedList, billColMap, balColMap)) {
            return result;
        }
        // 最终要插入的数据
        List<DynamicObject> billReserveRecordList = new LinkedList<>();

        try {
            List<EntryReserveResult> entryReserveResultList = new ArrayList<>(8);
            Map<Object, Object> entryIdBillIdMap = new HashMap<>(paramMap.size());
            List<Long> invId = new ArrayList<>(paramMap.size());
            StringBuilder qtyErrorSb = new StringBuilder();
            boolean isPredict = false;
            for (Map<String, Object> map : paramMap) {
                entryIdBillIdMap.put(map.get("billEntryId"), map.get("billId"));
                invId.add((Long) map.get("invId"));
                isPredict = (Boolean) map.get("isPredict");
                if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("baseQty")) > 0) {
                    qtyErrorSb.append("billEntryId:").append(map.get("billEntryId")).append(
                            ResManager.loadKDString("{0} 不能小于0。", "ReserveService_16", "mpscmm-mscommon-reserve",
                                    new Object[] {"baseQty"}));
                }
                if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("qty")) > 0) {
                    qtyErrorSb.append("billEntryId:").append(map.get("billEntryId")).append(
                            ResManager.loadKDString("{0} 不能小于0。", "ReserveService_16", "mpscmm-mscommon-reserve",
                                    new Object[] {"qty"}));
                }
                if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("qty2nd")) > 0) {
                    qtyErrorSb.append("billEntryId:").append(map.get("billEntryId")).append(
                            ResManager.loadKDString("{0} 不能小于0。", "ReserveService_16", "mpscmm-mscommon-reserve",
                                    new Object[] {"qty2nd"}));
                }
            }
            if (qtyErrorSb.length() > 0) {
                result.setSuccess(false);
                result.setErrMsg(qtyErrorSb.toString());
                return result;
            }
            Map<Long, Long> aggInvMap = new HashMap<>(16);
            if (!isPredict) {
                // 查询出需求或对象关联的聚合供应信息库存id
                aggInvMap = kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper.getAggInvMap(balNumber, invId, null);
            }
            List<String> aggFieldList = ReserveAggregateHelper.getAggregateField();
            // 查询总量的维度字段信息
            Map<Object, DynamicObject> aggMap =
                    getAggInfoMap(isAggregate, invId, aggFieldList, balColMap);

            for (Map<String, Object> map : paramMap) {
                buildEntryReserveResult(balNumber, isAggregate, entryReserveResultList, map, aggMap, aggFieldList,
                        aggInvMap);
            }
            // 查询需求单据
            Map<Object, DynamicObject> requestBillMap = getRequestBillMap(billName, paramMap, billColMap);
            ReserveRecordHelper.initSelectInfo();
            List<StdInvResult> stdInvResults = new ArrayList<>(8);
            for (int i = 0; i < entryReserveResultList.size(); i++) {
                stdInvResults.addAll(entryReserveResultList.get(i).getStdInvResultList());
            }
            Map<Object, DynamicObject> supInfoMap = ReserveRecordHelper.getSupInfoMap(stdInvResults);
            // 供应到期信息
            Map<Long, Integer> entryIdExpireDateMap =
                    ReserveRecordHelper.getInventoryExpireMap(stdInvResults, null);
            for (EntryReserveResult entryResult : entryReserveResultList) {
                List<StdInvResult> stdInv = entryResult.getStdInvResultList();
                DynamicObject requestBill = requestBillMap.get(entryIdBillIdMap.get(entryResult.getEntryId()));
                DynamicObject scheme = null;
                // 构建ReserveContext
                ReserveContext context = new ReserveContext(requestBill, scheme);
                context.setReserveType("4");
                if (isAggregate) {
                    ReserveRecordHelper.createAggregateReserveRecord(entryResult, context, billReserveRecordList,
                            stdInv, entryIdExpireDateMap);
                } else {
                    ReserveRecordHelper.createDetailReserveRecord(entryResult, context, billReserveRecordList, stdInv,
                            supInfoMap, entryIdExpireDateMap);
                }
            }
            ThreadCache.put("ReserveOpName", "Extension");
            ThreadCache.put("ReserveOpType", "autoreserve");
            // The records are saved through createReserveRecordNotSup instead of
            // createReserveRecordNew.
            ReserveRecordHandler.createReserveRecordNotSup(billReserveRecordList);
        } catch (Exception e) {
            logger.error("reserveBatchNotSup error", e);
            result.setSuccess(false);
            result.setErrMsg(e.getMessage());
            return result;
        }
        result.setSuccess(true);
        DynamicObjectCollection col = new DynamicObjectCollection();
        col.addAll(billReserveRecordList);
        result.setCol(col);
        return result;
    }

    /**
     * Reverses terminal releases. It works like unReleaseReServe, but matches only endrelease
     * release records or those with op bizclose. On failure the UNRELEASE op row is followed by
     * unTmlReleaseReserveRollBack with the same restriction. With opName set, ids are filtered by
     * the TmlUnReleaseReserve config; no ThreadCache tag is set here.
     */
    public static OperationResult unTerminalRelease(String billName, String ids, boolean checkNegative,
            String opName) {
        OperationResult result = new OperationResult();
        String unReleaseReserved = "TmlUnReleaseReserve";

        try (TXHandle tx = TX.requiresNew("MpsReserveService-TmlUnReleaseReserve")) {
            try {
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                List<Object> idArrList =(Arrays.asList(idArr));
                if (opName != null) {
                    idArrList = ReserveServiceCfgFilterHelper.canReserveBillIds(unReleaseReserved, idArr, billName, opName);
                    if (idArrList.size() == 0) {
                        return result;
                    }
                }
                List<DynamicObject> releaseReserveRecords =
                        matchTmlUnReleaseRecord(idArrList);
                ReserveRecordHandler.unReleaseReserveQty(releaseReserveRecords, checkNegative,false);
            } catch (Exception e) {
                logger.error("终止类释放预留反向失败", e);
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(getMsgReserveServiceReverseFailOp() + e.getMessage());
                DynamicObject record = buildReleaseOpRecord(billName, ids, "UNRELEASE");
                long recordId = record.getLong("id");
                unTmlReleaseReserveRollBack(recordId, ids);
            }
        }

        return result;
    }

    /**
     * Loads the bills' active release records (deletestatus not "1") whose release_type is
     * endrelease or whose op is bizclose.
     */
    private static List<DynamicObject> matchTmlUnReleaseRecord(List<Object> idArrList) {
        List<DynamicObject> releaseList = new ArrayList<>(idArrList.size());
        QFilter qFilter = new QFilter("billid", "in", idArrList);
        qFilter = qFilter.and("deletestatus", "!=", "1");
        QFilter typeQFilter = new QFilter("release_type", "=", "endrelease");
        typeQFilter.or("op", "=", "bizclose");
        qFilter.and(typeQFilter);
        DynamicObject[] releaseRecordList = BusinessDataServiceHelper.load("msmod_release_record",
                "reserve_record,bill_obj,billid,entryid,base_qty,qty,qty2nd,op,release_type,creater,create_date,deletestatus,billno,balobj,balid,aggregateid",
                qFilter.toArray());
        releaseList.addAll(Arrays.asList(releaseRecordList));
        return releaseList;
    }

    /**
     * Same steps as unReleaseReserveRollBack, limited to marked-deleted release records that are
     * endrelease or have op bizclose, so the bills' other marked-deleted releases stay as they
     * are.
     */
    private static void unTmlReleaseReserveRollBack(long recordId, String ids) {
        try (TXHandle tx = TX.requiresNew("unReleaseReserveRollBack")) {
            try {
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                QFilter releaseFilter = new QFilter("billid", "in", idArr);
                releaseFilter = releaseFilter.and("deletestatus", "=", "1");
                QFilter typeQFilter = new QFilter("release_type", "=", "endrelease");
                typeQFilter.or("op", "=", "bizclose");
                releaseFilter.and(typeQFilter);
                DynamicObjectCollection releaseCol = QueryServiceHelper.query("msmod_release_record",
                        "id,reserve_record,base_qty,qty,qty2nd,billid,billno,bill_obj,entryid", releaseFilter.toArray(),
                        null);

                List<Object[]> recordParamList = new ArrayList<>(releaseCol.size());
                List<Object[]> paramList = new ArrayList<>(releaseCol.size());
                Map<Long, Object[]> releaseQtyMap = new HashMap<>(releaseCol.size());
                Map<Long, Object[]> releaseBalMap = new HashMap<>(releaseCol.size());
                for (int i = 0; i < releaseCol.size(); i++) {
                    DynamicObject release = (DynamicObject) releaseCol.get(i);
                    Object[] param = new Object[] {release.getBigDecimal("base_qty"),
                            release.getBigDecimal("qty"),
                            release.getBigDecimal("qty2nd"),
                            release.getLong("reserve_record")};
                    recordParamList.add(param);
                    paramList.add(new Object[] {release.getLong("id")});
                    long reserveRecordId = release.getLong("reserve_record");
                    Object[] qtyObj = releaseQtyMap.get(reserveRecordId);
                    if (qtyObj == null) {
                        // 复制一份，避免累加时改动已加入批量SQL的参数
                        qtyObj = param.clone();
                    } else {
                        qtyObj[0] = ((BigDecimal) qtyObj[0])
                                .add(release.getBigDecimal("base_qty"));
                        qtyObj[1] = ((BigDecimal) qtyObj[1])
                                .add(release.getBigDecimal("qty"));
                        qtyObj[2] = ((BigDecimal) qtyObj[2])
                                .add(release.getBigDecimal("qty2nd"));
                    }
                    releaseQtyMap.put(reserveRecordId, qtyObj);
                    Object[] balArr = new Object[4];
                    balArr[0] = release.getString("bill_obj");
                    balArr[1] = release.getLong("billid");
                    balArr[2] = release.getString("billno");
                    balArr[3] = release.getLong("entryid");
                    releaseBalMap.put(reserveRecordId, balArr);
                }
                if (recordParamList.size() > 0) {
                    String reserveRecordSql =
                            "update t_msmod_reserverecord set f_base_qty = f_base_qty - ?,f_qty = f_qty - ?,f_qty2nd = f_qty2nd - ? where fid=?";
                    DB.executeBatch(scmRoute, reserveRecordSql, BalanceHelper.sortSqlParamList(recordParamList));
                    DynamicObject[] col =
                            BusinessDataServiceHelper.load(releaseQtyMap.keySet().toArray(),
                                    EntityMetadataCache.getDataEntityType("msmod_reserve_record"));
                    List<DynamicObject> reserveRecordList = new ArrayList<>(col.length);
                    for (DynamicObject obj : col) {
                        long reserveRecordId = obj.getLong("id");
                        if (releaseQtyMap.get(reserveRecordId) != null) {
                            Object[] qtyObj = releaseQtyMap.get(reserveRecordId);
                            obj.set("base_qty", ((BigDecimal) qtyObj[0]).negate());
                            obj.set("qty", ((BigDecimal) qtyObj[1]).negate());
                            obj.set("qty2nd", ((BigDecimal) qtyObj[2]).negate());
                            obj.set("bal_obj", obj.getDynamicObject("bal_obj").getString("number"));
                            obj.set("bal_id", obj.getLong("bal_id"));
                            obj.set("reserve_scheme", obj.getDynamicObject("reserve_scheme").getLong("id"));
                            Object[] balArr = releaseBalMap.get(reserveRecordId);
                            obj.set("bill_obj", balArr[0]);
                            obj.set("bill_id", balArr[1]);
                            obj.set("bill_no", balArr[2]);
                            obj.set("billentry_id", balArr[3]);
                            obj.set("billentry_seq", 0L);
                            reserveRecordList.add(obj);
                        }
                    }
                    ReserveRecordHandler.releaseReserveRecord(reserveRecordList);
                    if (ThreadCache.get("ReserveOpType") == null) {
                        ThreadCache.put("ReserveOpType", "unreleaseback");
                    }
                    ReserveOpLogHelper.createNewLogByRecord(reserveRecordList, false);
                    String updateSql =
                            "update t_msmod_release_record set fdeletestatus ='0' where fid =?";
                    DB.executeBatch(scmRoute, updateSql, BalanceHelper.sortSqlParamList(paramList));
                }
                // 删除释放操作记录
                QFilter qFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

}
