/*
 * Holds one demand bill's reservation outcome: its id and number, an overall result type and the
 * per-entry results; nothing here derives the bill type from the entries, so the caller sets it.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一张需求单的预留结果：整单结果类型（由各分录结果汇总）与分录结果
 */
public class BillReserveResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object billId;
    private String billNo;
    /**
     * Starts as Failed, so a bill whose type is never set reads as failed.
     */
    private ReserveResultType reserveResultType = ReserveResultType.Failed;
    /**
     * The getter returns this live list, so callers add entry results to it directly.
     */
    private List<EntryReserveResult> entryResultList = new ArrayList<>(8);

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public ReserveResultType getReserveResultType() {
        return reserveResultType;
    }

    public void setReserveResultType(ReserveResultType reserveResultType) {
        this.reserveResultType = reserveResultType;
    }

    public List<EntryReserveResult> getEntryResultList() {
        return entryResultList;
    }

    public void setEntryResultList(List<EntryReserveResult> entryResultList) {
        this.entryResultList = entryResultList;
    }
}
