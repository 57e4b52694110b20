/*
 * Holds the base, unit and secondary quantities that one demand entry has locked during a
 * reservation, as running totals added to step by step.
 */
package kd.mpscmm.msbd.reserve.business.strategy;

import java.math.BigDecimal;

/**
 * 预占量：一条需求分录在一次预留中占用的基本数量、数量与辅助数量
 */
public class QtyStore {
    private BigDecimal lockBaseQty = BigDecimal.ZERO;
    private BigDecimal lockQty = BigDecimal.ZERO;
    private BigDecimal lockQty2end = BigDecimal.ZERO;

    public QtyStore() {
    }

    /** 以另一预占量的数量开始（null 为零） */
    public QtyStore(QtyStore from) {
        // A null source leaves all three totals at zero. BigDecimal is immutable, so sharing the
        // values does not tie the two stores together.
        if (from != null) {
            this.lockBaseQty = from.lockBaseQty;
            this.lockQty = from.lockQty;
            this.lockQty2end = from.lockQty2end;
        }
    }

    public BigDecimal getLockBaseQty() {
        return lockBaseQty;
    }

    public BigDecimal getLockQty() {
        return lockQty;
    }

    public BigDecimal getLockQty2end() {
        return lockQty2end;
    }

    public void addLockBaseQty(BigDecimal qty) {
        // A null amount adds nothing; the same holds for the other two adders.
        lockBaseQty = lockBaseQty.add(qty == null ? BigDecimal.ZERO : qty);
    }

    public void addLockQty(BigDecimal qty) {
        lockQty = lockQty.add(qty == null ? BigDecimal.ZERO : qty);
    }

    public void addLockQty2end(BigDecimal qty) {
        lockQty2end = lockQty2end.add(qty == null ? BigDecimal.ZERO : qty);
    }
}
