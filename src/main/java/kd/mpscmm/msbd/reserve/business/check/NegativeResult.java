/*
 * Holds the outcome of a negative-stock check for one row, identified by its `fid`. The
 * constructor reads the three quantities from a `Row` and sets each negative flag only when the
 * matching check in `NegativeFlag` is on and the value is below zero. Inventory and lock
 * quantities are filled in later through setters. `isInvQtyCheck` and `isLockQtyCheck` then
 * evaluate them under the same flag and store the per-quantity results for the `isCheck*` getters.
 * Equality and hashing use `recordId` alone, so a set keeps one result per record.
 */
package kd.mpscmm.msbd.reserve.business.check;

import java.math.BigDecimal;

import kd.bos.algo.Row;

/**
 * 存量负数校验结果
 * 
 */
class NegativeResult {
    /**
     * Taken from `fid`; it is the only field that `equals` and `hashCode` compare.
     */
    private long recordId;
    private long materialId;
    /**
     * Taken from `fkeycol` and returned as is.
     */
    private String key;
    /**
     * Set by the constructor, but the setters below can overwrite it, which changes what
     * `needCheck` returns.
     */
    private boolean baseQtyNegative;
    private boolean qtyNegative;
    private boolean tndQtyNegative;
    /**
     * These three hold the results of the last `isInvQtyCheck` call and stay false until it runs.
     */
    private boolean isCheckInvBaseQty = false;
    private boolean isCheckInvQty = false;
    private boolean isCheckInvQty2nd = false;
    /**
     * These three hold the results of the last `isLockQtyCheck` call and stay false until it runs.
     */
    private boolean isCheckLockBaseQty = false;
    private boolean isCheckLockQty = false;
    private boolean isCheckLockQty2nd = false;
    private BigDecimal baseQty;
    private BigDecimal qty;
    private BigDecimal tndQty;
    /**
     * These stay null until their setters are called; their getters report null as zero.
     */
    private BigDecimal invBaseQty;
    private BigDecimal invQty;
    private BigDecimal invQty2nd;
    private BigDecimal lockBaseQty;
    private BigDecimal lockQty;
    private BigDecimal lockQty2nd;

    public BigDecimal getBaseQty() {
        return baseQty;
    }
    
    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getTndQty() {
        return tndQty;
    }

    public boolean isBaseQtyNegative() {
        return baseQtyNegative;
    }

    public void setBaseQtyNegative(boolean baseQtyNegative) {
        this.baseQtyNegative = baseQtyNegative;
    }

    public boolean isQtyNegative() {
        return qtyNegative;
    }
    
    public void setQtyNegative(boolean qtyNegative) {
        this.qtyNegative = qtyNegative;
    }

    public boolean isTndQtyNegative() {
        return tndQtyNegative;
    }
    
    public void setTndQtyNegative(boolean tndQtyNegative) {
        this.tndQtyNegative = tndQtyNegative;
    }

    /**
     * A null column becomes zero, so a missing `fqty` never counts as negative. Example:
     * `fbaseqty` of -5 with the base check on gives `baseQtyNegative` true; the same value with
     * the check off gives false.
     */
    public NegativeResult(NegativeFlag flag, Row row) {
        this.baseQty = row.getBigDecimal("fbaseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("fbaseqty");
        this.qty = row.getBigDecimal("fqty") == null ? BigDecimal.ZERO : row.getBigDecimal("fqty");
        this.tndQty = row.getBigDecimal("fqty2nd") == null ? BigDecimal.ZERO : row.getBigDecimal("fqty2nd");
        this.baseQtyNegative = flag.isCheckBaseQty() && this.baseQty.compareTo(BigDecimal.ZERO) < 0;
        this.qtyNegative = flag.isCheckQty() && this.qty.compareTo(BigDecimal.ZERO) < 0;
        this.tndQtyNegative = flag.isCheckTndQty() && this.tndQty.compareTo(BigDecimal.ZERO) < 0;
        this.key = row.getString("fkeycol");
        this.materialId = row.getLong("fmaterialid");
        this.recordId = row.getLong("fid");
    }
    
    /**
     * True if any of the three row-quantity flags is set, whether by the constructor or a setter.
     */
    public boolean needCheck() {
        return this.baseQtyNegative || this.qtyNegative || this.tndQtyNegative;
    }

    public String getKey() {
        return key;
    }

    public long getRecordId() {
        return recordId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high and low 32 bits of `recordId` into the hash, which matches `equals`
        // comparing only that field.
        result = prime * result + (int) (recordId ^ (recordId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses an exact class match, so a subclass instance is never equal to this class.
        if (getClass() != obj.getClass())
            return false;
        NegativeResult other = (NegativeResult) obj;
        if (recordId != other.recordId)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "NegativeResult [recordId=" + recordId + ", key=" + key + ", baseQtyNegative=" + baseQtyNegative
            + ", qtyNegative=" + qtyNegative + ", tndQtyNegative=" + tndQtyNegative + "]";
    }

    public long getMaterialId() {
        return materialId;
    }

    public BigDecimal getInvBaseQty() {
        // Null means unset and is reported as zero, so the sign tests in `isInvQtyCheck` treat an
        // unset value as not negative.
        return invBaseQty == null ? BigDecimal.ZERO : invBaseQty;
    }
       
    public void setInvBaseQty(BigDecimal invBaseQty) {
        this.invBaseQty = invBaseQty;
    }

    public BigDecimal getInvQty() {
        return invQty == null ? BigDecimal.ZERO : invQty;
    }
    
    public void setInvQty(BigDecimal invQty) {
        this.invQty = invQty;
    }

    public BigDecimal getInvQty2nd() {
        return invQty2nd == null ? BigDecimal.ZERO : invQty2nd;
    }
    
    public void setInvQty2nd(BigDecimal invQty2nd) {
        this.invQty2nd = invQty2nd;
    }

    public BigDecimal getLockBaseQty() {
        return lockBaseQty == null ? BigDecimal.ZERO : lockBaseQty;
    }

    public void setLockBaseQty(BigDecimal lockBaseQty) {
        this.lockBaseQty = lockBaseQty;
    }

    public BigDecimal getLockQty() {
        return lockQty == null ? BigDecimal.ZERO : lockQty;
    }

    public void setLockQty(BigDecimal lockQty) {
        this.lockQty = lockQty;
    }

    public BigDecimal getLockQty2nd() {
        return lockQty2nd == null ? BigDecimal.ZERO : lockQty2nd;
    }

    public void setLockQty2nd(BigDecimal lockQty2nd) {
        this.lockQty2nd = lockQty2nd;
    }
    

    public boolean isCheckInvBaseQty() {
        return isCheckInvBaseQty;
    }

    public boolean isCheckInvQty() {
        return isCheckInvQty;
    }

    public boolean isCheckInvQty2nd() {
        return isCheckInvQty2nd;
    }

    public boolean isCheckLockBaseQty() {
        return isCheckLockBaseQty;
    }

    public boolean isCheckLockQty() {
        return isCheckLockQty;
    }

    public boolean isCheckLockQty2nd() {
        return isCheckLockQty2nd;
    }

    /**
     * This call has side effects: it overwrites all three stored inventory flags before returning
     * their OR, so call it after the inventory setters. Example: only the qty check is on,
     * `invQty` is -2 and `invBaseQty` is -1; only `isCheckInvQty` becomes true, and the method
     * returns true.
     */
    public boolean isInvQtyCheck(NegativeFlag flag) {
        this.isCheckInvBaseQty = flag.isCheckBaseQty() && this.getInvBaseQty().compareTo(BigDecimal.ZERO) < 0;
        this.isCheckInvQty = flag.isCheckQty() && this.getInvQty().compareTo(BigDecimal.ZERO) < 0;
        this.isCheckInvQty2nd = flag.isCheckTndQty() && this.getInvQty2nd().compareTo(BigDecimal.ZERO) < 0;
        return this.isCheckInvBaseQty || this.isCheckInvQty || this.isCheckInvQty2nd;
    }
    
    /**
     * Works like `isInvQtyCheck` but on the lock quantities, overwriting the three stored lock
     * flags, so call it after the lock setters.
     */
    public boolean isLockQtyCheck(NegativeFlag flag) {
        this.isCheckLockBaseQty = flag.isCheckBaseQty() && this.getLockBaseQty().compareTo(BigDecimal.ZERO) < 0;
        this.isCheckLockQty = flag.isCheckQty() && this.getLockQty().compareTo(BigDecimal.ZERO) < 0;
        this.isCheckLockQty2nd = flag.isCheckTndQty() && this.getLockQty2nd().compareTo(BigDecimal.ZERO) < 0;
        return this.isCheckLockBaseQty || this.isCheckLockQty || this.isCheckLockQty2nd;
    }
}
