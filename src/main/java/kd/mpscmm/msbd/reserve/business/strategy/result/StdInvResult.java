/*
 * Records one supply line taken for an entry: quantities in base, main and auxiliary units, the
 * rule's predict flag and a copy of the supply row's columns.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 一条供应（标准库存）的预留结果：预留数量与供应信息（source_bal_obj、id、entryid、aggid、org、materiel 及总量维度）
 */
public class StdInvResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Quantities default to zero; QtyResultHandler sets baseQty to the amount taken and derives
     * qty and qty2nd by scaling it.
     */
    private BigDecimal baseQty = BigDecimal.ZERO;
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal qty2nd = BigDecimal.ZERO;
    private boolean predict;
    /**
     * Keyed by the supply row's column names plus source_type, entryid and aggid; QtyResultHandler
     * sums baseQty per id value to know what earlier rules took from each supply.
     */
    private Map<String, Object> invInfo = new HashMap<>(8);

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

    public boolean isPredict() {
        return predict;
    }

    public void setPredict(boolean predict) {
        this.predict = predict;
    }

    public Map<String, Object> getInvInfo() {
        return invInfo;
    }

    public void setInvInfo(Map<String, Object> invInfo) {
        this.invInfo = invInfo;
    }
}
