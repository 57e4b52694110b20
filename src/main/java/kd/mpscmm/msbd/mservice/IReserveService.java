/*
 * Declares the reservation service contract. Bills come in either as DynamicObject entities or as
 * a bill name plus ids. Reserve calls mostly return BillReserveResult, and the release and
 * auto-reserve operations mostly return OperationResult. Several operations are overloaded so that
 * callers can leave out opName, checkNegative or custParams. Several also have a RollBack
 * counterpart for undoing them.
 */
package kd.mpscmm.msbd.mservice;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.mservice.InventorySearchResult;

/**
 * 预留微服务（服务名 ReserveService）：需求预留、释放与反释放、解除、转移、查询与补偿。实现为 ReserveServiceImpl。
 */
public interface IReserveService {

    BillReserveResult reserveByBill(DynamicObject originalRequestBill);

    /**
     * This three-overload group varies only in its trailing parameters: this form takes
     * checkNegative and opName, and the others drop opName or both. Here ids arrive as a single
     * String.
     */
    OperationResult UnAuditUnReleaseReserve(String billName, String ids, boolean checkNegative, String opName);

    OperationResult UnAuditUnReleaseReserve(String billName, String ids, boolean checkNegative);

    /**
     * Takes a list of request bills and returns a String, unlike reserveByBill, which returns a
     * BillReserveResult.
     */
    String reserveByBills(List<DynamicObject> originalRequestBillList);

    void createReserveRecord(Collection<DynamicObject> records);

    void reserveReleaseQty(List<DynamicObject> releaseDatas);

    /**
     * Takes a collection of field maps, the same shape as unDoReserveReleaseBatch below.
     */
    void reserveReleaseBatch(Collection<Map<String, Object>> params);

    void unDoReserveReleaseBatch(Collection<Map<String, Object>> params);

    /**
     * The bill and the entry are both identified by plain Object ids.
     */
    void reserveRemove(Object billId, Object billEntryId);

    BillReserveResult reserve(DynamicObject stdRequestBill);

    /**
     * Same input as reserve, plus a warehouse list and a property name.
     */
    BillReserveResult reserveWithWarehouseList(DynamicObject stdRequestBill, List<Object> warehouseList, String property);

    /**
     * Collection form of reserve that returns a list of results.
     */
    List<BillReserveResult> reserveBills(Collection<DynamicObject> requestBills);

    String reserveBatch(Collection<Map<String, Object>> params);

    void subtractReserved(DynamicObject stdRequestBill);

    /**
     * Overload pair with the next method, which leaves out opName.
     */
    OperationResult doAuditReleaseReserve(String billName, String ids,String opName);

    OperationResult doAuditReleaseReserve(String billName, String ids);

    OperationResult releaseReserve(String billName, String ids, String entryIds);

    /**
     * Takes ids as a List<Object> rather than a single String.
     */
    OperationResult terminalReleaseReserve(String billName, List<Object> ids,String opName);

    OperationResult UnAuditUnReleaseReserve(String billName, String ids);

    List<DynamicObject> matchUnReleaseRecord(List<Object> idArrList, String billName);

    /**
     * Three overloads: the second adds a leading recordId, and the third leaves out opName.
     */
    void unAutoReserve(String billName, List<Object> ids, String opName);

    void unAutoReserve(Long recordId, String billName, List<Object> ids, String opName);

    void unAutoReserve(String billName, List<Object> ids);

    void removeReserveRecordByRecordId(List<Object> ids);

    /**
     * The three autoReserve forms accept ids, a single bill, or a bill array.
     */
    OperationResult autoReserveByIds(String billName, List<Object> ids);

    OperationResult autoReserveByDynamicObject(String billName, DynamicObject requestBill);

    OperationResult autoReserveByDynamicArray(String billName, DynamicObject[] requestBill);

    OperationResult dealAuToReserve(String billName, DynamicObject[] requestBillArray, boolean isFromListForm, String opName);

    /**
     * Same as the previous overload, plus a String map of custom parameters.
     */
    OperationResult dealAuToReserve(String billName, DynamicObject[] requestBillArray, boolean isFromListForm, String opName, Map<String, String> custParams);

    void reserveReplace(String billName, List<Object> ids);

    OperationResult doManualReserveService(String billName, String billId, String billEntryIds, IFormView formView);

    /**
     * Takes no arguments.
     */
    void autoReleaseReserveRecord();

    List<String> checkDimRange(List<QFilter> qFilters);

    /**
     * These four inventory queries pair a String-returning form with an InventorySearchResult
     * form.
     */
    String getInventoryAvbQty(String barNumber, Map<String, Object> params);

    InventorySearchResult getInvAvbQty(String barNumber, Map<String, Object> params);

    InventorySearchResult getInvQtyByBal(String balNumber, Map<String, Object> params);

    String getInvQtyStrByBal(String balNumber, Map<String, Object> params);

    String getReserveRecord(String billNumber, Map<Long, Set<Long>> params);

    void reserveRemoveBySourceObj(String billNumber, Map<Long, Set<Long>> params);

    void reserveReplaceInter(List<Map<String, Object>> paramCol);

    void reserveUnReplaceInter(List<Map<String, Object>> paramCol);

    /**
     * The aggregation queries from here to getAggregateField take no arguments.
     */
    boolean getAggregate();

    boolean aggregateInit();

    Map<String, Boolean> totalAggQty();

    Map<String, String> controLevel();

    Map<String, String> colsMap();

    Map<String, String> colsBillMap();

    List<String> getAggregateField();

    List<ComboItem> getEffectiveSchemeItem(String billName, long billId);

    /**
     * Returns a set of real ids for the given bills. The deal and rollback methods below take such
     * a set.
     */
    Set<Object> getReserveReplaceRealIdSet(String serviceName, String billName, Set<Object> billIdSet, String opName);

    void reserveReplacePollingTask();

    void dealReserveReplace(String billName, Set<Object> realIdSet);

    void reserveReplaceRollBack(String billName, Set<Object> realIdSet);

    void dealUnReserveReplace(String billName, Set<Object> realIdSet);

    void unReserveReplaceRollBack(String billName, Set<Object> realIdSet);

    /**
     * The reserveBatchFree variants share one parameter list. The NoScheme variant returns an
     * InventorySearchResult rather than a String.
     */
    String reserveBatchFree(String balNumber, String billName, boolean isAggregate, List<Map<String, Object>> paramMap);

    InventorySearchResult reserveBatchNoScheme(String balNumber, String billName, boolean isAggregate, List<Map<String, Object>> paramMap);

    /**
     * Returns a DynamicObject record. The delete and rollback methods below identify an operation
     * record by a long recordId.
     */
    DynamicObject buildReleaseOpRecord(String billName, String ids, String opType);

    void deleteReleaseOpRecord(long recordId);

    void releaseReserveRollBack(long recordId, String billName, String ids);

    void unReleaseReserveRollBack(long recordId, String ids);

    void deleteUnReleaseData(String ids);

    String reserveBatchFreeHaveTrans(String balNumber, String billName, boolean isAggregate, List<Map<String, Object>> paramMap);

    String checkBOTPExitReserveRecord(String billName, long billId);

    Set<Long> filterNoBOTPReserveBill(String billName, Set<Long> billIdSet);

    /**
     * Prediction in two return forms: a result list or a String.
     */
    List<BillReserveResult> autoReservePredict(String billName, DynamicObject[] requestBillList);

    String autoReservePredictStr(String billName, DynamicObject[] requestBillList);

    /**
     * The removal and its rollback take identical arguments.
     */
    OperationResult removeAllReserveByBill(String billName, Set<Object> billIdSet);

    OperationResult removeAllReserveByBillRollBack(String billName, Set<Object> billIdSet);

    /**
     * Entry-level release and its undo both take a uniqueKey and an opName along with the entry
     * ids.
     */
    OperationResult doReleaseReserveByEntryIds(String billName, String uniqueKey,String opName, Set<Long> entryIds);

    OperationResult unDoReleaseReserveByEntryIds(String billName, String uniqueKey, String opName, Set<Long> ids);

    /**
     * Returns an int, not a result object.
     */
    int updateReserveRecordByRemInfo(Map<Long, List<Object>> params);
}
