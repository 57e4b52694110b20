/*
 * Holds one reservation or lock record as mutable fields with getters and setters and no
 * validation or derived values; each setter stores its argument and each getter returns it.
 * RecordBillEntryModel.isMatch reads its params, entryId, billId, reserveMethod and reserveObjId
 * to decide whether the record belongs to a source-bill entry.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 预留（+预占）记录
 *
 */
public class RecordData {

    /**
     * Primitive, so it reads 0 until setPkValue is called, unlike the boxed ids below, which read
     * null.
     */
    private long pkValue;

    /**
     * 单据标识，作用：按源单分录预占和超额反写时获取源单关联的目标单单据id
     */
    private String billObjId;

    /**
     * 目标单单据id
     */
    private Long billId;

    /**
     * 目标单分录id
     */
    private Long entryId;

    private BigDecimal baseQty;

    private BigDecimal qty;

    private BigDecimal qty2nd;

    private Long materialId;

    /**
     * 基本单位id
     */
    private Long baseUnitId;

    /**
     * 单位id
     */
    private Long unitId;

    private Long releaseId;

    /**
     * 单据联动信息对象标识
     * (如果是源单的，BalObj是目标单的；如果是目标单，BalObj是源单的)
     */
    private String balObj;

    private Long balId;

    private long aggregateId;

    /**
     * Values keyed by match key; isMatch looks up each key here and compares it with the entry
     * model's value, with null on both sides accepted only for date fields.
     */
    private Map<String,Object> params;

    /**
     * 预占方式
     */

    private String reserveMethod;


    /**
     * 预占对象id
     */
    private Long reserveObjId;


    /**
     * Exposed through isPredict() and setPredict(boolean), the usual bean naming for a boolean
     * property.
     */
    private boolean isPredict;

    /**
     * isMatch checks this against "2" only when the entry ids differ, and then compares target ids
     * instead of bill ids.
     */
    public String getReserveMethod() {
        return reserveMethod;
    }

    public void setReserveMethod(String reserveMethod) {
        this.reserveMethod = reserveMethod;
    }

    public long getPkValue() {
        return pkValue;
    }

    public void setPkValue(long pkValue) {
        this.pkValue = pkValue;
    }

    public String getBillObjId() {
        return billObjId;
    }

    public void setBillObjId(String billObjId) {
        this.billObjId = billObjId;
    }

    /**
     * Boxed and possibly null; isMatch compares it with Long.equals, so a null bill id never
     * equals the entry model's bill id.
     */
    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    /**
     * isMatch unboxes this into a long before comparing, so it should be set on any record passed
     * there.
     */
    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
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

    public Long getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(Long releaseId) {
        this.releaseId = releaseId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(Long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public String getBalObj() {
        return balObj;
    }

    public void setBalObj(String balObj) {
        this.balObj = balObj;
    }

    public Long getBalId() {
        return balId;
    }

    public void setBalId(Long balId) {
        this.balId = balId;
    }

    public long getAggregateId() {
        return aggregateId;
    }

    public void setAggregateId(long aggregateId) {
        this.aggregateId = aggregateId;
    }

    public boolean isPredict() {
        return isPredict;
    }

    public void setPredict(boolean predict) {
        isPredict = predict;
    }

    /**
     * May be null; in reserve method "2" a null value is accepted without consulting the entry
     * model's target ids.
     */
    public Long getReserveObjId() {
        return reserveObjId;
    }

    public void setReserveObjId(Long reserveObjId) {
        this.reserveObjId = reserveObjId;
    }
}
