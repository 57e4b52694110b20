/*
 * Models one source-bill entry and decides whether a reservation record (RecordData) belongs to
 * it. isMatch first requires every match key to agree between this entry's params and the record's
 * params. It then accepts the record if any of these hold: the entry ids are equal, reservation is
 * by target object and the target ids fit, the bill ids are equal, or the over-writeback map links
 * the two entry ids. reserveObjIds collects ids passed to addReserveObjIds and narrows only the
 * reserve-method "2" case.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateProp;

/**
 * 源单关系分录
 */
public class RecordBillEntryModel {
    /**
     * 源单单据id
     */
    private long billId;
    /**
     * 源单单号
     */
    private String billNo;
    /**
     * 源单分录id
     */
    private long entryId;

    private BigDecimal baseQty;
    private BigDecimal qty;
    private BigDecimal qty2nd;
    /**
     * Keyed by the same match keys as RecordData params; isMatch compares values under each key
     * with equals.
     */
    private Map<String,Object> params;

    // 使用“按源单保留”的 目标单id
    private Set<Long> reserveObjIds = new HashSet<>(16);

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getQty2nd() {
        return qty2nd;
    }

    public void setQty2nd(BigDecimal qty2nd) {
        this.qty2nd = qty2nd;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * 查询匹配方法(按细分反写区分预占)
     * @param bOTPEntryIdMap 超额反写的匹配map
     */
    public boolean isMatch(Collection<String> matchKeys, long entryId, RecordData recordData, Map<Object, List<Object>> bOTPEntryIdMap, Map<String, IDataEntityProperty> invFieldMap){

        // The key checks run before any id check, so a record whose keys differ is rejected even
        // if its entry id is equal.
        Map<String,Object> recordParams=recordData.getParams();

        for (String str: matchKeys) {
            Object obj=params.get(str);
            Object val=recordParams.get(str);
            IDataEntityProperty prop = invFieldMap.get(str);
            // 日期字段两边都为空时视为匹配
            if(prop instanceof DateProp){
                if(obj==null){
                    if(val==null){
                        continue;
                    }
                    return false;
                }
                if(obj.equals(val)){
                    continue;
                }

                return false;
            }

            if(obj==null){
                return false;
            }

            if(obj.equals(val)){
                continue;
            }

            return false;
        }

        // Reaching here means every match key agreed; the checks below run in order and the first
        // true case wins.
        long recordDataEntryId = recordData.getEntryId();

        // 分录id对的上 ，返回true
        if (entryId == recordDataEntryId){
            return true;
        }

        // 按目标单预占时分录id对应不上，只根据目标单比较
        if ("2".equals(recordData.getReserveMethod())){
            Long reserveObjId = recordData.getReserveObjId();
            // An empty set means no restriction; with ids {7} and a record reserveObjId of 9 the
            // result is false.
            if (reserveObjIds.isEmpty() || reserveObjId == null) {
                return true;
            }

            return reserveObjIds.contains(reserveObjId);
        }

        // 单据id对上了，返回true
        if (Long.valueOf(billId).equals(recordData.getBillId())){
            return true;
        }

        // 超额反写的匹配map（不为空,为空则分录id必匹配上）
        if (bOTPEntryIdMap.size()!=0){
            // 超额反写map里面没有此entryId，返回false
            if(bOTPEntryIdMap.get(entryId)==null){
                return false;
            }
            return bOTPEntryIdMap.get(entryId).contains(recordDataEntryId);
        }
        return false;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * Returns the live set, so ids added through it or addReserveObjIds are used by later isMatch
     * calls.
     */
    public Set<Long> getReserveObjIds() {
        return reserveObjIds;
    }

    public void addReserveObjIds(Long reserveObjId) {
        this.reserveObjIds.add(reserveObjId);
    }
}
