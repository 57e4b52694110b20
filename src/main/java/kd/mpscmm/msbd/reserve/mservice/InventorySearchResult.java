/*
 * Serializable result of an inventory or reservation query: success flag, error message and the
 * result rows.
 */
package kd.mpscmm.msbd.reserve.mservice;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 库存/预留查询结果：是否成功、错误信息、结果行
 */
public class InventorySearchResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, so a result never marked successful reads as a failure.
     */
    private boolean success;
    private String errMsg;
    /**
     * Stays null until set.
     */
    private DynamicObjectCollection col;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public DynamicObjectCollection getCol() {
        return col;
    }

    public void setCol(DynamicObjectCollection col) {
        this.col = col;
    }
}
