/*
 * Value object that a unit executor returns to InspectUnitService, which copies the counts and the
 * AlgoX flag into an InspectUnitResultInfo. Results are built through the assertInsResult
 * overloads. The bill count and the AlgoX flag can be changed afterwards through their setters.
 */
package kd.mpscmm.msbd.algox.common.info;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 巡检单元执行器的执行结果：巡检单据数、巡检分录（行）数、是否走 AlgoX
 */
public class InspectExtExecutorInfo {

    /**
     * Starts as an empty list, so a result built without errors still has a non-null list.
     */
    private List<OperateErrorInfo> operateErrorInfoList = new ArrayList<>(16);

    private int totalBillNum;

    private int totalBillEntryNum;

    /**
     * 是否使用AlgoX：0-否 1-是
     */
    private int isAlgoX;

    /**
     * isAlgoX is left at 0 by every factory, so a caller that used AlgoX must call setIsAlgoX
     * itself.
     */
    public static InspectExtExecutorInfo assertInsResult(int totalBillNum, int totalBillEntryNum) {
        InspectExtExecutorInfo info = new InspectExtExecutorInfo();
        info.totalBillNum = totalBillNum;
        info.totalBillEntryNum = totalBillEntryNum;
        return info;
    }

    public static InspectExtExecutorInfo assertInsResult(List<OperateErrorInfo> operateErrorInfoList, int totalBillNum,
                                                         int totalBillEntryNum) {
        InspectExtExecutorInfo info = assertInsResult(totalBillNum, totalBillEntryNum);
        // The caller's list is stored as the same object, not copied.
        info.operateErrorInfoList = operateErrorInfoList;
        return info;
    }

    /**
     * 以巡检行数建立结果，单据数由调用方另行设置
     */
    public static InspectExtExecutorInfo assertInsResult(int totalNum) {
        // For example, 50 rows give totalBillNum 50 and totalBillEntryNum 50 until setTotalBillNum
        // corrects the bill count.
        return assertInsResult(totalNum, totalNum);
    }

    public int getTotalBillNum() {
        return totalBillNum;
    }

    public void setTotalBillNum(int totalBillNum) {
        this.totalBillNum = totalBillNum;
    }

    public int getTotalBillEntryNum() {
        return totalBillEntryNum;
    }

    public int getIsAlgoX() {
        return isAlgoX;
    }

    public void setIsAlgoX(int isAlgoX) {
        this.isAlgoX = isAlgoX;
    }
}
