/*
 * Plain holder of three switches, one per quantity kind, saying which quantities a negative-stock
 * check examines; each is false until set.
 */
package kd.mpscmm.msbd.reserve.business.check;

/**
 * 负库存检查开关：按组织是否检查基本数量、数量、辅助数量
 */
public class NegativeFlag {
    private boolean checkBaseQty;
    private boolean checkQty;
    private boolean checkTndQty;

    public boolean isCheckBaseQty() {
        return checkBaseQty;
    }

    public void setCheckBaseQty(boolean checkBaseQty) {
        this.checkBaseQty = checkBaseQty;
    }

    public boolean isCheckQty() {
        return checkQty;
    }

    public void setCheckQty(boolean checkQty) {
        this.checkQty = checkQty;
    }

    public boolean isCheckTndQty() {
        return checkTndQty;
    }

    public void setCheckTndQty(boolean checkTndQty) {
        this.checkTndQty = checkTndQty;
    }
}
