/*
 * Wraps one bill entry for a reservation request and keeps the working state for it across passes.
 * Filter conditions collected by addMatch are tested against data rows by the two match methods.
 * Quantities live in QtyStore objects: initQtyStore must set the default store before clearResult
 * or clearNotEnoughResult, since both read it. After each pass calQtyStore keeps whichever of the
 * current and previous store has the larger lock base quantity. When it keeps the previous store,
 * it also restores the result that clearResult saved into oldResult.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;

public class RequestBillEntryParam {
    private static final Log logger = LogFactory.getLog(RequestBillEntryParam.class);

    /**
     * Null until getResult creates it or a setter or clear method assigns it; while null,
     * isSuccess returns false.
     */
    private EntryReserveResult result = null;

    /**
     * The result from the previous pass, saved by clearResult or clearNotEnoughResult and restored
     * by calQtyStore when the new store is not larger.
     */
    private EntryReserveResult oldResult = null;

    private DynamicObject entry = null;

    /**
     * Stays null until the first addMatch; clearEntryMatchs sets it to an empty list instead.
     */
    public List<RequestEntryMatch> entryMatchs;

    /**
     * The best store seen so far, as chosen by calQtyStore.
     */
    private QtyStore oldQtyStore;

    private QtyStore qtyStore;

    // 默认预占量，不参与预占量计算
    private QtyStore defaultQtyStore;

    public List<RequestEntryMatch> getEntryMatchs() {
        return entryMatchs;
    }

    //设置更新预留和预占时，不更新的字段
    private Set<String> noUpdFields = new HashSet<>(16);

    /**
     * Instances are created only through getInstance.
     */
    private RequestBillEntryParam(DynamicObject entry) {
        this.entry = entry;
    }

    public static RequestBillEntryParam getInstance(DynamicObject entry) {
        return new RequestBillEntryParam(entry);
    }

    public DynamicObject getBillEntry() {
        return this.entry;
    }

    public EntryReserveResult getResult() {
        // Created on first use so each entry has a result object even if no pass has set one.
        if ( this.result == null ) {
            this.result = new EntryReserveResult();
            this.result.setEntryId(this.entry.getPkValue());
            // 只有分录类型才有序号
            if ( this.entry.getDataEntityType() instanceof EntryType ){
                this.result.setSeq(this.entry.getInt("seq"));
                // 如果是预占单，需要设置预占对象名和预占对象类型
                String billName = ((DynamicObject) this.entry.getParent()).getDataEntityType().getName();
                if ("msmod_reservebill".equals(billName)) {
                    this.result.setReserveObjTypeId(entry.get("reserveobjtype"));
                    this.result.setReserveObj(entry.get("reserveobj"));
                }
            }
        }
        return this.result;
    }

    public void setResult(EntryReserveResult result) {
        this.result = result;
    }

    public Long getPkvalue() {
        // The cast assumes the entry's primary key is a Long; any other key type throws
        // ClassCastException.
        return (Long) this.entry.getPkValue();
    }

    public boolean isSuccess() {
        // Reads the field directly so checking success never creates a result; any type other than
        // FullSuccess counts as failure.
        if (this.result == null) {
            return false;
        }

        ReserveResultType resultType = this.result.getReserveResultType();
        return ReserveResultType.FullSuccess == resultType;
    }

    /**
     * 比较：源字段 (compareType) 目标字段   例如，源字段>目标字段: ">" and tarKey :materialID =materialID
     */
    public void addMatch(String compareType, Object srcVal, String tarKey) {
        if ( this.entryMatchs == null ) {
            this.entryMatchs = new ArrayList<>(16);
        }
        this.entryMatchs.add(RequestEntryMatch.getInstance(compareType, srcVal, tarKey));
    }

    public boolean match(Row row) {
        boolean isMatch = true;
        if ( this.entryMatchs == null || this.entryMatchs.isEmpty() ) {
            return true;
        }
        for (RequestEntryMatch entryMatch : this.entryMatchs) {
            // Every condition is evaluated with no early exit; the row must be true for all of
            // them.
            if (!entryMatch.match(row.get(entryMatch.getTarKey()))) {
                isMatch = false;
            }
        }
        return isMatch;
    }

    public boolean match(Row row, Integer[] rowKeyIndexArray) {
        boolean isMatch = true;
        // Index i of rowKeyIndexArray must be the row column for condition i, and entryMatchs must
        // not be null.
        for (int i = 0; i < this.entryMatchs.size(); i++) {
            if (!this.entryMatchs.get(i).match(row.get(rowKeyIndexArray[i].intValue()))) {
                isMatch = false;
            }
        }
        return isMatch;
    }

    public QtyStore getQtyStore() {
        if(this.qtyStore == null){
            this.qtyStore = new QtyStore();
        }
        return qtyStore;
    }

    public void setQtyStore(QtyStore qtyStore) {
        this.qtyStore = qtyStore;
    }

    public void setOldQtyStore(QtyStore oldQtyStore) {
        this.oldQtyStore = oldQtyStore;
    }

    /**
     * 比较预占组数量，若上个预占组数量>=新预占组数量，则重置预占量；
     */
    public void calQtyStore(){
        if(qtyStore == null){
            return;
        }
        if(oldQtyStore == null){
            oldQtyStore = qtyStore;
            return;
        }
        // Example: old lock base 8 and new 5 keeps 8 and restores oldResult; new 10 replaces old;
        // equal values keep the old store.
        if(qtyStore.getLockBaseQty().compareTo(oldQtyStore.getLockBaseQty())>0){
             oldQtyStore = qtyStore;
        }else{
            qtyStore = oldQtyStore;
            result = oldResult;
        }
    }

    /**
     * 清除结果，预占量重置为默认预留量
     */
    public void clearResult(){
        // Starts from an empty store and adds the default quantities once; with a default lock
        // base quantity of 5 the store ends up holding 5.
        qtyStore = new QtyStore();
        // Requires initQtyStore to have run first.
        qtyStore.addLockBaseQty(defaultQtyStore.getLockBaseQty());
        qtyStore.addLockQty(defaultQtyStore.getLockQty());
        qtyStore.addLockQty2end(defaultQtyStore.getLockQty2end());
        oldResult = result;
        result = null;

    }

    public void clearNotEnoughResult(EntryReserveResult entryReserveResultRecord){
        // 将默认预留量+记录的预留量，得到实际的预留量
        qtyStore = new QtyStore(defaultQtyStore);
        qtyStore.addLockBaseQty(entryReserveResultRecord.getReservedBaseQty());
        qtyStore.addLockQty(entryReserveResultRecord.getReservedQty());
        qtyStore.addLockQty2end(entryReserveResultRecord.getReservedQty2nd());
        // Both fields point to the same record, so a later calQtyStore that falls back restores
        // this record.
        oldResult = entryReserveResultRecord;
        result = entryReserveResultRecord;
    }

    /**
     * 初始化默认预留量（记录与传入的预留信息相加后参与预占）
     */
    public void initQtyStore(QtyStore defaultQtyStore) {
        // Only the reference is stored; clearResult and clearNotEnoughResult read it.
        this.defaultQtyStore = defaultQtyStore;
    }

    public void clearEntryMatchs() {
        // An empty list makes match(Row) return true and match(Row, Integer[]) loop zero times and
        // return true.
        this.entryMatchs = new ArrayList<>();
    }

    public QtyStore getDefaultQtyStore() {
        return defaultQtyStore;
    }


    /**
     * Returns the live set; additions made through it are kept.
     */
    public Set<String> getNoUpdFields() {
        return noUpdFields;
    }

    public void addNoUpdFields(String noUpdField) {
        noUpdFields.add(noUpdField);
    }
}
