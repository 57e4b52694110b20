/*
 * Serves as the reserve service entry point: almost every method forwards to static methods of
 * ReserveService or ReserveReplaceService after tagging the current thread. It tags by putting
 * "ReserveOpName" and often "ReserveOpType" into ThreadCache, and some methods also register a
 * localized feature description through FeatureOpDataHelper. Because the tags are put before each
 * delegate call, they stay on the thread for the whole call, and methods that set neither key
 * leave the thread with whatever an earlier call stored. Three methods do real work here:
 * releasing and un-releasing reserve quantities by bill entry inside their own transaction, and a
 * batched SQL rewrite of source-bill fields on reserve records.
 */
package kd.mpscmm.msbd.mservice.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.mservice.IReserveService;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.mpscmm.msbd.reserve.business.helper.FeatureOpDataHelper;
import kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceService;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.mservice.InventorySearchResult;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * description: 预留服务API
 */
public class ReserveServiceImpl implements IReserveService {

    /**
     * Used only by the two entry-id release methods, to log the exception before the transaction
     * is marked for rollback.
     */
    private final static Log logger = LogFactory.getLog(ReserveServiceImpl.class);

    /**
     * Sets only the op name, so ReserveOpType keeps whatever value the thread already holds.
     */
    @Override
    public BillReserveResult reserveByBill(DynamicObject originalRequestBill) {
        ThreadCache.put("ReserveOpName", "Extension");
        return ReserveService.reserveByBill(originalRequestBill);
    }

    /**
     * The caller's opName is stored exactly as given, with no "Extension" fallback, and the type
     * "unterminalrelease" marks this as reversing a terminal release.
     */
    @Override
    public OperationResult UnAuditUnReleaseReserve(String billName, String ids, boolean checkNegative, String opName) {
        String desc = ResManager.loadKDString("终止类预留释放反向服务","ReserveServiceImpl_5",
                "mpscmm-mscommon-reserve");
        FeatureOpDataHelper.addReserveServiceDataCollector(desc);
        ThreadCache.put("ReserveOpName",opName);
        ThreadCache.put("ReserveOpType","unterminalrelease");
        return ReserveService.unTerminalRelease(billName,ids,checkNegative,opName);
    }

    /**
     * The thread records "Extension" as the op name, but null is what reaches ReserveService as
     * the op name argument.
     */
    @Override
    public OperationResult UnAuditUnReleaseReserve(String billName, String ids, boolean checkNegative) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType","unrelease2");
        return ReserveService.UnAuditUnReleaseReserve(billName, ids,checkNegative,null);
    }

    /**
     * The batch variant is tagged "autoreserve", like the single-bill reserve methods further
     * down.
     */
    @Override
    public String reserveByBills(List<DynamicObject> originalRequestBillList) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType","autoreserve");
        return ReserveService.reserveByBills(originalRequestBillList);
    }

    /**
     * Tagged the same way as the automatic reserve entry points before records are created.
     */
    @Override
    public void createReserveRecord(Collection<DynamicObject> records) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType","autoreserve");
        ReserveService.createReserveRecord(records);
    }

    /**
     * This method and the three below leave ThreadCache untouched, so they run under any name and
     * type a previous call on this thread left behind.
     */
    @Override
    public void reserveReleaseQty(List<DynamicObject> releaseDatas) {
        ReserveService.reserveReleaseQty(releaseDatas);
    }

    @Override
    public void reserveReleaseBatch(Collection<Map<String, Object>> params) {
        ReserveService.reserveReleaseBatch(params);
    }

    @Override
    public void unDoReserveReleaseBatch(Collection<Map<String, Object>> params) {
        ReserveService.unDoReserveReleaseBatch(params);
    }

    @Override
    public void reserveRemove(Object billId, Object billEntryId) {
        ReserveService.reserveRemove(billId, billEntryId);
    }

    /**
     * The "Extension"/"autoreserve" pair set here is shared by all automatic reserve entry points
     * that take no op name.
     */
    @Override
    public BillReserveResult reserve(DynamicObject stdRequestBill) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType","autoreserve");
        return ReserveService.reserve(stdRequestBill);
    }

    /**
     * Same tagging as reserve; the warehouse list and property are forwarded unchanged.
     */
    @Override
    public BillReserveResult reserveWithWarehouseList(DynamicObject stdRequestBill, List<Object> warehouseList, String property) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType","autoreserve");
        return ReserveService.reserveWithWarehouseList(stdRequestBill, warehouseList, property);
    }

    /**
     * Tags once for the whole collection, so every bill in it runs under the same name and type.
     */
    @Override
    public List<BillReserveResult> reserveBills(Collection<DynamicObject> requestBills) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType","autoreserve");
        return ReserveService.reserveBills(requestBills);
    }
    /**
     * Same tagging as reserveBills, applied to a batch of parameter maps.
     */
    @Override
    public String reserveBatch(Collection<Map<String, Object>> params){
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType","autoreserve");
        return ReserveService.reserveBatch(params);
    }
    /**
     * No tagging, like the pure delegates above.
     */
    @Override
    public void subtractReserved(DynamicObject stdRequestBill) {
        ReserveService.subtractReserved(stdRequestBill);
    }

    /**
     * Only the op name is set; the caller's opName goes to the delegate but not into ThreadCache.
     */
    @Override
    public OperationResult doAuditReleaseReserve(String billName, String ids,String opName) {
        ThreadCache.put("ReserveOpName", "Extension");
        return ReserveService.doAuditReleaseReserveOp(billName,ids,opName);
    }

    /**
     * The two-argument form calls a different ReserveService method than the three-argument
     * overload.
     */
    @Override
    public OperationResult doAuditReleaseReserve(String billName, String ids) {
        ThreadCache.put("ReserveOpName", "Extension");
        return ReserveService.doAuditReleaseReserve(billName,ids);
    }

    /**
     * Sets only the op name before releasing the given entry ids.
     */
    @Override
    public OperationResult releaseReserve(String billName, String ids, String entryIds) {
        ThreadCache.put("ReserveOpName", "Extension");
        return ReserveService.releaseReserve(billName,ids,entryIds);
    }

    /**
     * A null opName becomes "Extension" on the thread, yet the original null is still passed to
     * the delegate; no op type is set.
     */
    @Override
    public OperationResult terminalReleaseReserve(String billName, List<Object> ids,String opName) {
        String desc = ResManager.loadKDString("终止类预留释放服务","ReserveServiceImpl_4",
                "mpscmm-mscommon-reserve");
        FeatureOpDataHelper.addReserveServiceDataCollector(desc);
        if (opName == null){
            ThreadCache.put("ReserveOpName", "Extension");
        }else {
            ThreadCache.put("ReserveOpName", opName);
        }
        return ReserveService.terminalReleaseReserve(billName,ids,opName);
    }

    /**
     * Unlike the other UnAuditUnReleaseReserve overloads, this one sets only the type
     * "terminalreleaseback" and leaves the op name as the thread had it.
     */
    @Override
    public OperationResult UnAuditUnReleaseReserve(String billName, String ids) {
        ThreadCache.put("ReserveOpType","terminalreleaseback");
        return ReserveService.UnAuditUnReleaseReserve(billName,ids);
    }

    /**
     * Read-only delegate with no tagging.
     */
    @Override
    public List<DynamicObject> matchUnReleaseRecord(List<Object> idArrList, String billName) {
        return ReserveService.matchUnReleaseRecord(idArrList,billName);
    }

    /**
     * opName is stored as given, null included, together with the type "unauto".
     */
    @Override
    public void unAutoReserve(String billName, List<Object> ids, String opName) {
        ThreadCache.put("ReserveOpName", opName);
        ThreadCache.put("ReserveOpType","unauto");
        ReserveService.unAutoReserve(billName, ids, opName);
    }

    /**
     * With a null opName only the type "autoback" is set and any op name already on the thread is
     * kept; otherwise both the name and the type "unauto" are written.
     */
    @Override
    public void unAutoReserve(Long recordId, String billName, List<Object> ids, String opName) {
        String desc = ResManager.loadKDString("自动预留服务反向","ReserveServiceImpl_1",
                "mpscmm-mscommon-reserve");
        FeatureOpDataHelper.addReserveServiceDataCollector(desc);
        if (opName == null) {
            ThreadCache.put("ReserveOpType", "autoback");
        } else {
            ThreadCache.put("ReserveOpName", opName);
            ThreadCache.put("ReserveOpType", "unauto");
        }
        ReserveService.unAutoReserve(recordId,billName, ids, opName);
    }
    /**
     * The thread records "Extension" while null is forwarded as the op name.
     */
    @Override
    public void unAutoReserve(String billName, List<Object> ids) {
        String desc = ResManager.loadKDString("自动预留服务反向","ReserveServiceImpl_1",
                "mpscmm-mscommon-reserve");
        FeatureOpDataHelper.addReserveServiceDataCollector(desc);
        ThreadCache.put("ReserveOpName","Extension");
        ThreadCache.put("ReserveOpType","unauto");
        //默认操作人ext
        ReserveService.unAutoReserve(billName, ids,null);
    }

    /**
     * Removal by record id is forwarded without tagging.
     */
    @Override
    public void removeReserveRecordByRecordId(List<Object> ids) {
        ReserveService.removeReserveRecordByRecordId(ids);
    }

    /**
     * Tagged as an automatic reserve before reserving the bills identified by ids.
     */
    @Override
    public OperationResult autoReserveByIds(String billName, List<Object> ids) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType","autoreserve");
        return ReserveService.autoReserveByIds(billName, ids);
    }

    /**
     * Same tagging as autoReserveByIds, for a single loaded bill.
     */
    @Override
    public OperationResult autoReserveByDynamicObject(String billName, DynamicObject requestBill) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType","autoreserve");
        return ReserveService.autoReserveByDynamicObject(billName, requestBill);
    }

    /**
     * Delegates to ReserveService.autoReserve rather than to a method of the same name.
     */
    @Override
    public OperationResult autoReserveByDynamicArray(String billName, DynamicObject[] requestBill) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType","autoreserve");
        return ReserveService.autoReserve(billName, requestBill);
    }

    /**
     * Sets only the op name, so ReserveOpType keeps its prior value during the automatic reserve.
     */
    @Override
    public OperationResult dealAuToReserve(String billName, DynamicObject[] requestBillArray, boolean isFromListForm, String opName) {
        String desc = ResManager.loadKDString("自动预留服务","ReserveServiceImpl_0",
                "mpscmm-mscommon-reserve");
        FeatureOpDataHelper.addReserveServiceDataCollector(desc);
        ThreadCache.put("ReserveOpName", opName);
        return ReserveService.dealAuToReserve(billName, requestBillArray, isFromListForm,opName);
    }

    /**
     * Identical to the overload above except that custParams is forwarded.
     */
    @Override
    public OperationResult dealAuToReserve(String billName, DynamicObject[] requestBillArray, boolean isFromListForm, String opName, Map<String, String> custParams) {
        String desc = ResManager.loadKDString("自动预留服务","ReserveServiceImpl_0",
                "mpscmm-mscommon-reserve");
        FeatureOpDataHelper.addReserveServiceDataCollector(desc);
        ThreadCache.put("ReserveOpName", opName);
        return ReserveService.dealAuToReserve(billName, requestBillArray, isFromListForm,opName,custParams);
    }

    /**
     * Only registers the feature description; ThreadCache is not touched.
     */
    @Override
    public void reserveReplace(String billName, List<Object> ids) {
        String desc = ResManager.loadKDString("预留转移服务","ReserveServiceImpl_2",
                "mpscmm-mscommon-reserve");
        FeatureOpDataHelper.addReserveServiceDataCollector(desc);
        ReserveService.reserveReplace(billName, ids);
    }

    /**
     * The form view is passed through so the delegate can work with the caller's UI.
     */
    @Override
    public OperationResult doManualReserveService(String billName, String billId, String billEntryIds, IFormView formView) {
        return ReserveService.doManualReserveService(billName, billId, billEntryIds, formView);
    }

    /**
     * Plain delegate with no tagging.
     */
    @Override
    public void autoReleaseReserveRecord() {
        ReserveService.autoReleaseReserveRecord();
    }

    /**
     * The filters are forwarded unchanged and the delegate's list is returned as is.
     */
    @Override
    public List<String> checkDimRange(List<QFilter> qFilters) {
        return ReserveService.checkDimRange(qFilters);
    }

    /**
     * Returns the delegate's string form of available inventory, next to the InventorySearchResult
     * variant below.
     */
    @Override
    public String getInventoryAvbQty(String barNumber, Map<String, Object> params) {
        return ReserveService.getInventoryAvbQty(barNumber, params);
    }

    @Override
    public InventorySearchResult getInvAvbQty(String barNumber, Map<String, Object> params) {
        return ReserveService.getInvAvbQty(barNumber, params);
    }

    /**
     * Same pairing as above, keyed by a balance number instead of a bar number.
     */
    @Override
    public InventorySearchResult getInvQtyByBal(String balNumber, Map<String, Object> params) {
        return ReserveService.getInvQtyByBal(balNumber, params);
    }

    @Override
    public String getInvQtyStrByBal(String balNumber, Map<String, Object> params) {
        return ReserveService.getInvQtyStrByBal(balNumber, params);
    }

    /**
     * params maps a bill id to a set of ids and is forwarded unchanged.
     */
    @Override
    public String getReserveRecord(String billNumber, Map<Long, Set<Long>> params) {
        return ReserveService.getReserveRecord(billNumber,params);
    }

    /**
     * This method and the two below set only the op name to "Extension" before delegating.
     */
    @Override
    public void reserveRemoveBySourceObj(String billNumber, Map<Long, Set<Long>> params) {
        ThreadCache.put("ReserveOpName", "Extension");
        ReserveService.reserveRemoveBySourceObj(billNumber,params);
    }

    @Override
    public void reserveReplaceInter(List<Map<String, Object>> paramCol) {
        ThreadCache.put("ReserveOpName", "Extension");
        ReserveService.reserveReplaceInter(paramCol);
    }

    @Override
    public void reserveUnReplaceInter(List<Map<String, Object>> paramCol) {
        ThreadCache.put("ReserveOpName", "Extension");
        ReserveService.reserveUnReplaceInter(paramCol);
    }

    /**
     * This method and the configuration lookups below return ReserveService's values directly,
     * without tagging.
     */
    @Override
    public boolean getAggregate() {
        return ReserveService.getAggregate();
    }

    @Override
    public boolean aggregateInit() {
        return ReserveService.aggregateInit();
    }

    @Override
    public Map<String, Boolean> totalAggQty() {
        return ReserveService.totalAggQty();
    }

    @Override
    public Map<String, String> controLevel() {
        return ReserveService.controLevel();
    }

    @Override
    public Map<String, String> colsMap() {
        return ReserveService.colsMap();
    }

    @Override
    public Map<String, String> colsBillMap() {
        return ReserveService.colsBillMap();
    }

    @Override
    public List<String> getAggregateField() {
        return ReserveService.getAggregateField();
    }

    /**
     * Forwarded unchanged to ReserveService.
     */
    @Override
    public List<ComboItem> getEffectiveSchemeItem(String billName, long billId) {
        return ReserveService.getEffectiveSchemeItem(billName, billId);
    }

    /**
     * Routed to ReserveReplaceService rather than ReserveService.
     */
    @Override
    public Set<Object> getReserveReplaceRealIdSet(String serviceName, String billName, Set<Object> billIdSet, String opName) {
        return ReserveReplaceService.getReserveReplaceRealIdSet(serviceName,billName,billIdSet,opName);
    }

    /**
     * Replace polling runs first and general reserve polling second, in sequence on one thread; if
     * the first throws, the second does not run.
     */
    @Override
    public void reserveReplacePollingTask() {
        ReserveReplaceService.reserveReplacePollingTask();
        ReserveService.reservePollingTask();
    }

    /**
     * Registers the description and delegates; no ThreadCache tags are set here.
     */
    @Override
    public void dealReserveReplace(String billName, Set<Object> realIdSet) {
        String desc = ResManager.loadKDString("预留转移服务","ReserveServiceImpl_2",
                "mpscmm-mscommon-reserve");
        FeatureOpDataHelper.addReserveServiceDataCollector(desc);
        ReserveReplaceService.dealReserveReplace(billName,realIdSet);
    }

    /**
     * The name and type are written only when no op name is on the thread yet, so a caller that
     * tagged the thread first keeps both its name and its type.
     */
    @Override
    public void reserveReplaceRollBack(String billName, Set<Object> realIdSet) {
        String desc = ResManager.loadKDString("预留转移服务反向","ReserveServiceImpl_3",
                "mpscmm-mscommon-reserve");
        FeatureOpDataHelper.addReserveServiceDataCollector(desc);
        if (ThreadCache.get("ReserveOpName") == null){
            ThreadCache.put("ReserveOpName", "Extension");
            ThreadCache.put("ReserveOpType","unreplace");
        }
        ReserveReplaceService.reserveReplaceRollBack(billName,realIdSet);
    }

    /**
     * Registers the reverse-transfer description and delegates without tagging.
     */
    @Override
    public void dealUnReserveReplace(String billName, Set<Object> realIdSet) {
        String desc = ResManager.loadKDString("预留转移服务反向","ReserveServiceImpl_3",
                "mpscmm-mscommon-reserve");
        FeatureOpDataHelper.addReserveServiceDataCollector(desc);
        ReserveReplaceService.dealUnReserveReplace(billName,realIdSet);
    }

    /**
     * Only the op name is defaulted; the type is always overwritten with "unreplaceback".
     */
    @Override
    public void unReserveReplaceRollBack(String billName, Set<Object> realIdSet) {
        if (ThreadCache.get("ReserveOpName") == null){
            ThreadCache.put("ReserveOpName", "Extension");
        }
        ThreadCache.put("ReserveOpType","unreplaceback");
        ReserveReplaceService.unReserveReplaceRollBack(billName,realIdSet);
    }

    /**
     * Sets only the op name, unlike the no-scheme and trans variants below, which also set
     * "autoreserve".
     */
    @Override
    public String reserveBatchFree(String balNumber, String billName, boolean isAggregate, List<Map<String, Object>> paramMap) {
        ThreadCache.put("ReserveOpName", "Extension");
        return ReserveService.reserveBatchFree(balNumber,billName,isAggregate,paramMap);
    }

    @Override
    public InventorySearchResult reserveBatchNoScheme(String balNumber, String billName, boolean isAggregate, List<Map<String, Object>> paramMap) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType","autoreserve");
        return ReserveService.reserveBatchNoScheme(balNumber,billName,isAggregate,paramMap);
    }

    /**
     * Builds the release operation record without tagging the thread.
     */
    @Override
    public DynamicObject buildReleaseOpRecord(String billName, String ids, String opType) {
        return ReserveService.buildReleaseOpRecord(billName, ids,opType);
    }

    @Override
    public void deleteReleaseOpRecord(long recordId) {
        ReserveService.deleteReleaseOpRecord(recordId);
    }

    /**
     * Defaults the op name only if absent and never sets a type.
     */
    @Override
    public void releaseReserveRollBack(long recordId, String billName, String ids) {
        if (ThreadCache.get("ReserveOpName") == null){
            ThreadCache.put("ReserveOpName", "Extension");
        }
        ReserveService.releaseReserveRollBack(recordId, billName, ids);
    }

    /**
     * Like releaseReserveRollBack, but the type is always forced to "unreleaseback".
     */
    @Override
    public void unReleaseReserveRollBack(long recordId, String ids) {
        if (ThreadCache.get("ReserveOpName") == null){
            ThreadCache.put("ReserveOpName", "Extension");
        }
        ThreadCache.put("ReserveOpType","unreleaseback");
        ReserveService.unReleaseReserveRollBack(recordId, ids);
    }

    /**
     * Plain delegate with no tagging.
     */
    @Override
    public void deleteUnReleaseData(String ids) {
        ReserveService.deleteUnReleaseData(ids);
    }

    /**
     * Tagged as an automatic reserve, unlike reserveBatchFree, which sets only the op name.
     */
    @Override
    public String reserveBatchFreeHaveTrans(String balNumber, String billName, boolean isAggregate, List<Map<String, Object>> paramMap) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType","autoreserve");
        return ReserveService.reserveBatchFreeHaveTrans(balNumber,billName,isAggregate,paramMap);
    }

    /**
     * This method and the ones below down to removeAllReserveByBillRollBack delegate without
     * tagging.
     */
    @Override
    public String checkBOTPExitReserveRecord(String billName, long billId) {
        return ReserveService.checkBOTPExitReserveRecord(billName, billId);
    }

    @Override
    public Set<Long> filterNoBOTPReserveBill(String billName, Set<Long> billIdSet) {
        return  ReserveService.filterNoBOTPReserveBill(billName,billIdSet);
    }

    @Override
    public List<BillReserveResult> autoReservePredict(String billName, DynamicObject[] requestBillList) {
        return ReserveService.autoReservePredict(billName, requestBillList);
    }

    @Override
    public String autoReservePredictStr(String billName, DynamicObject[] requestBillList) {
        return ReserveService.autoReservePredictStr(billName, requestBillList);
    }

    @Override
    public OperationResult removeAllReserveByBill(String billName, Set<Object> billIdSet) {
        return ReserveService.removeAllReserveByBill(billName, billIdSet);
    }

    @Override
    public OperationResult removeAllReserveByBillRollBack(String billName, Set<Object> billIdSet) {
        return ReserveService.removeAllReserveByBillRollBack(billName, billIdSet);
    }

    /**
     * Releases the full remaining reserve of the given bill entries in a new transaction, and
     * reports failure through the returned result instead of throwing.
     */
    @Override
    public OperationResult doReleaseReserveByEntryIds(String billName, String uniqueKey,String opName, Set<Long> entryIds) {
        OperationResult rst = new OperationResult();
        // With no entry ids, a fresh OperationResult is returned and no transaction is opened.
        if (entryIds == null || entryIds.isEmpty()) {
            return rst;
        }
        TXHandle h = TX.requiresNew("doReleaseReserveByEntryIds");
        try {
            // Matches reserve records of this bill form whose entry id is in entryIds.
            QFilter rsvFilter = new QFilter("bill_obj", "=", billName).and(new QFilter("billentry_id", "in", entryIds));
            // Together with the two or-clauses, a record is kept if any of its three quantities is
            // positive; for example base_qty 0 with qty 5 is released, while all zeros are
            // skipped.
            QFilter stdRqtyFilter = new QFilter("base_qty",">",0);
            stdRqtyFilter.or("qty",">",0);
            stdRqtyFilter.or("qty2nd",">",0);
            rsvFilter.and(stdRqtyFilter);
            ThreadCache.put("ReserveOpName", opName);
            ThreadCache.put("ReserveOpType","terminalrelease");
            // uniqueKey is written into each release record's op field, and the reverse method
            // uses it to find these records again.
            releaseRecordByFilter(uniqueKey, rsvFilter);
        } catch (Exception e) {
            logger.error("预留方法doReleaseReserveByEntryIds失败：", e);
            // Marking rollback before close in the finally block makes the new transaction undo
            // any partial release, and the message below combines a localized prefix with the
            // exception text.
            h.markRollback();
            rst.setSuccess(false);
            rst.setMessage(getMsgReserveServiceFailOp() + e.getMessage());
        } finally {
            h.close();
        }
        return rst;
    }

    /**
     * Reverses releases written by doReleaseReserveByEntryIds, also in a new transaction, and
     * returns failure in the result rather than throwing.
     */
    @Override
    public OperationResult unDoReleaseReserveByEntryIds(String billName, String uniqueKey, String opName, Set<Long> ids) {
        OperationResult rst = new OperationResult();
        // Empty or null ids return at once without opening a transaction.
        if (ids == null || ids.isEmpty()) {
            return rst;
        }
        TXHandle h = TX.requiresNew("doReleaseReserveByEntryIds");
        try {
            // Matching on op equal to uniqueKey picks only the release records written by the
            // forward call with the same key, narrowed here by entry id and bill form.
            QFilter filter = new QFilter("op","=", uniqueKey);
            filter.and(new QFilter("entryid","in", ids));
            filter.and(new QFilter("bill_obj","=", billName));
            DynamicObject[] releaseRecords = BusinessDataServiceHelper.load("msmod_release_record","reserve_record,base_qty,qty,qty2nd,release_type,creater,create_date,bill_obj,billid,billno,entryid,balobj,balid,aggregateid",filter.toArray());
            ThreadCache.put("ReserveOpName", opName);
            ThreadCache.put("ReserveOpType","unterminalrelease");
            // The loaded release records are handed to the handler, which restores the reserved
            // quantities.
            ReserveRecordHandler.unDoReserveReleaseQty(Arrays.asList(releaseRecords));
        } catch (Exception e) {
            logger.error("预留方法unDoReleaseReserveByEntryIds失败：", e);
            // Rollback is marked before close so the reversal is all or nothing, and the result is
            // set to failed with the reverse-failure prefix.
            h.markRollback();
            rst.setSuccess(false);
            rst.setMessage(getMsgReserveServiceReverseFailOp() + e.getMessage());
        } finally {
            h.close();
        }
        return rst;
    }

    /**
     * Turns each matching reserve record into an unsaved msmod_release_record that releases its
     * full base_qty, qty and qty2nd, then hands the list to ReserveRecordHandler.
     */
    private void releaseRecordByFilter(String operation, QFilter rsvFilter) {
        DataSet rsvRecDs = QueryServiceHelper.queryDataSet(this.getClass().getName()+":doReleaseReserve4Close", "msmod_reserve_record", "id,bill_id,bill_obj,billentry_id,base_qty,qty,qty2nd,billentry_seq,bal_obj,bal_id,aggregateid,bill_no", rsvFilter.toArray(), null);
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
        List<DynamicObject> releaseList = new ArrayList<>(16);
        try {
            // One release record per query row, so an empty query produces an empty list for the
            // handler.
            while (rsvRecDs.hasNext()) {
                Row next = rsvRecDs.next();
                DynamicObject obj = (DynamicObject) dt.createInstance();
                obj.set("reserve_record", next.get("id"));
                obj.set("bill_obj", next.get("bill_obj"));
                obj.set("entryid", next.get("billentry_id"));
                obj.set("billid", next.get("bill_id"));
                obj.set("base_qty", next.get("base_qty"));
                obj.set("qty", next.get("qty"));
                obj.set("qty2nd", next.get("qty2nd"));
                // The op value links these rows to unDoReleaseReserveByEntryIds, which filters on
                // it.
                obj.set("op", operation);
                // Every record built here has the release type "remove".
                obj.set("release_type", "remove");
                obj.set("billno", next.getString("bill_no"));//bill_no
                obj.set("balid", next.get("bal_id"));
                obj.set("balobj", next.get("bal_obj"));
                obj.set("aggregateid",next.getLong("aggregateid"));
                releaseList.add(obj);
            }
        } finally {
            // The DataSet is closed in finally, so the cursor is freed even if building a record
            // throws, and before the handler runs.
            rsvRecDs.close();
        }
        ReserveRecordHandler.reserveReleaseQty(releaseList);
    }
    /**
     * The prefix is concatenated directly before the exception message in the reverse failure
     * result.
     */
    private String getMsgReserveServiceReverseFailOp(){
        return ResManager.loadKDString("预留释放反向处理失败，", "MpsReserveService_1", "mpscmm-mscommon-reserve");
    }
    /**
     * Prefix used for failures of the forward release.
     */
    private String getMsgReserveServiceFailOp() {
        return ResManager.loadKDString("预留释放操作失败。", "MpsReserveService_0", "mpscmm-mscommon-reserve");
    }

    /**
     * Rewrites the source-bill fields of reserve records; params maps a reserve record id to a
     * list in the order formId, billId, billEntryId, billNo, entryKey.
     */
    @Override
    public int updateReserveRecordByRemInfo(Map<Long, List<Object>> params) {
        int updCount = 0;
        int mainBatchSize = 10000;
        // A null or empty map, or one with more than 10000 entries, returns 0 and updates nothing;
        // oversized input is not split into parts.
        if (params == null || params.isEmpty() || params.size() > mainBatchSize) {
            return updCount;
        }
        String updSql = "update t_msmod_reserverecord set f_bill_obj_id = ?, f_bill_id = ?, f_billentry_id = ?, f_bill_no = ?, f_entry_name = ? where fid = ? ";
        DBRoute dbRoute = new DBRoute("scm");
        List<Object[]> updParams = new ArrayList<>(16);
        for (Map.Entry<Long, List<Object>> entry : params.entrySet()) {
            Long reserveRecordId = entry.getKey();
            List<Object> list = entry.getValue();
            if (list == null || list.isEmpty()) {
                continue;
            }
            // Elements must have exactly these types at these positions, and the list needs at
            // least five items, otherwise the cast or get throws.
            String formId = (String) list.get(0);
            Long billId = (Long) list.get(1);
            Long billEntryId = (Long) list.get(2);
            String billNo = (String) list.get(3);
            String entryKey = (String) list.get(4);
            // Entries missing the form id, bill id or entry id are skipped rather than written
            // with nulls.
            if (StringUtils.isBlank(formId) || billId == null || billEntryId == null) {
                continue;
            }
            // A blank bill number or entry key is stored as an empty string rather than null.
            if (StringUtils.isBlank(billNo)) {
                billNo = "";
            }
            if (StringUtils.isBlank(entryKey)) {
                entryKey = "";
            }
            // The order matches the SQL placeholders: the five SET columns first, then fid.
            Object[] param = new Object[]{formId, billId, billEntryId, billNo, entryKey, reserveRecordId};
            updParams.add(param);
        }
        // The database is not touched when every entry was skipped.
        if (updParams.size() > 0) {
            try (TXHandle h = TX.requiresNew("kd.mpscmm.msbd.reserve.mservice.ReserveService.updateReserveRecordByRemInfo")) {
                int[] ints = DB.executeBatch(dbRoute, updSql, updParams);
                // The count is the number of parameter rows submitted, not the rows changed; three
                // valid entries give 3 even if one fid matches no row.
                updCount += ints.length;
            }
        }
        return updCount;
    }
}
