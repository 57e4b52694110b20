/*
 * Carries the reservation outcome of one demand entry: the result type, the reserved quantity in
 * base, main and auxiliary units, the supplies it was given and an error message. QtyResultHandler
 * appends StdInvResult items through getStdInvResultList and adds each item's quantities to the
 * three totals, and its batch handle then grades the type from the base total.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 单条需求分录的预留结果：结果类型、已预留数量及各供应的预留结果
 */
public class EntryReserveResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object entryId;
    private int seq;
    private Object reserveObjTypeId;
    private Object reserveObj;
    /**
     * Defaults to Failed; QtyResultHandler.grade sets Failed, PartSuccess or FullSuccess from
     * reservedBaseQty, and the batch handle skips entries already FullSuccess.
     */
    private ReserveResultType reserveResultType = ReserveResultType.Failed;
    /**
     * The getter returns this live list and callers add supplies to it.
     */
    private List<StdInvResult> stdInvResultList = new ArrayList<>(4);
    /**
     * The three totals start at zero rather than null because the handler adds to them with
     * BigDecimal.add; each ends as the sum of the matching StdInvResult quantity.
     */
    private BigDecimal reservedQty = BigDecimal.ZERO;
    private BigDecimal reservedBaseQty = BigDecimal.ZERO;
    private BigDecimal reservedQty2nd = BigDecimal.ZERO;
    /**
     * Null until graded; grade stores a localized message when nothing is reserved and an empty
     * string otherwise.
     */
    private String errorMsg;

    public Object getEntryId() {
        return entryId;
    }

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Object getReserveObjTypeId() {
        return reserveObjTypeId;
    }

    public void setReserveObjTypeId(Object reserveObjTypeId) {
        this.reserveObjTypeId = reserveObjTypeId;
    }

    public Object getReserveObj() {
        return reserveObj;
    }

    public void setReserveObj(Object reserveObj) {
        this.reserveObj = reserveObj;
    }

    public ReserveResultType getReserveResultType() {
        return reserveResultType;
    }

    public void setReserveResultType(ReserveResultType reserveResultType) {
        this.reserveResultType = reserveResultType;
    }

    public List<StdInvResult> getStdInvResultList() {
        return stdInvResultList;
    }

    public void setStdInvResultList(List<StdInvResult> stdInvResultList) {
        this.stdInvResultList = stdInvResultList;
    }

    public BigDecimal getReservedQty() {
        return reservedQty;
    }

    public void setReservedQty(BigDecimal reservedQty) {
        this.reservedQty = reservedQty;
    }

    public BigDecimal getReservedBaseQty() {
        return reservedBaseQty;
    }

    public void setReservedBaseQty(BigDecimal reservedBaseQty) {
        this.reservedBaseQty = reservedBaseQty;
    }

    public BigDecimal getReservedQty2nd() {
        return reservedQty2nd;
    }

    public void setReservedQty2nd(BigDecimal reservedQty2nd) {
        this.reservedQty2nd = reservedQty2nd;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
