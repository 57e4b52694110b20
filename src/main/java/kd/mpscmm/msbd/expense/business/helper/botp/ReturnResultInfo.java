/*
 * Carries the outcome of a BOTP push and its follow-up operations: a success flag, lists of
 * processed record ids, summary and detail messages, and the source entry ids that failed to push.
 * The two list getters return new ArrayList copies. The setters and the failed-entry getter store
 * and return the caller's own objects, so a later change to a list passed to setSuccessList shows
 * up in the next copy from getSuccessList.
 */
package kd.mpscmm.msbd.expense.business.helper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 处理结果返回值对象
 */
public class ReturnResultInfo {
    // true：处理成功，false：处理失败
    private boolean success = false;
    // 处理成功的记录ID列表
    private List<Object> successList = null;
    // 处理失败的记录ID列表
    private List<Object> failList = null;
    // 处理失败原因(如果没有, 可以为空。 若有失败的记录ID, 可以在此给出说明)概要
    private String message = "";
    // 处理失败原因(如果没有, 可以为空。 若有失败的记录ID, 可以在此给出说明)具体内容
    private String detailMessage = "";
    // 处理失败的单据分录
    private Set<Long> failSrcEntryIdSet = null;

    /**
     * Returns null rather than an empty list when no list was set. The copy is shallow, so the id
     * objects themselves are shared.
     */
    public List<Object> getSuccessList() {
        List<Object> copy = null;
        if (successList != null) {
            copy = new ArrayList<>(successList.size());
            for (Object successId : successList) {
                copy.add(successId);
            }
        }

        return copy;
    }

    public void setSuccessList(List<Object> successList) {
        this.successList = successList;
    }

    public List<Object> getFailList() {
        List<Object> copy = null;
        if (failList != null) {
            copy = new ArrayList<>(failList.size());
            for (Object failId : failList) {
                copy.add(failId);
            }
        }

        return copy;
    }

    public void setFailList(List<Object> failList) {
        this.failList = failList;
    }

    public void setFailSrcEntryIdSet(Set<Long> failSrcEntryIdSet) {
        this.failSrcEntryIdSet = failSrcEntryIdSet;
    }

    /**
     * Returns the stored set itself, which is null when the push reported no failed entries.
     */
    public Set<Long> getFailSrcEntryIdSet() {
        return failSrcEntryIdSet;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    /**
     * Leaves out failSrcEntryIdSet and appends values with no separators. For example, success
     * true, successList [1, 2], failList null and empty messages give "true[1, 2]null".
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str = str.append(success);
        str.append(successList);
        str.append(failList);
        str.append(message);
        str.append(detailMessage);

        return str.toString();
    }
}
