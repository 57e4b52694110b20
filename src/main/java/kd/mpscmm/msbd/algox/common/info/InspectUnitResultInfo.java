/*
 * Holds one unit's outcome: counts and the AlgoX flag copied from an executor result, or an
 * exception trace when the unit failed. It is built only through its two factories and has no
 * setters.
 */
package kd.mpscmm.msbd.algox.common.info;

/**
 * 单个巡检单元的执行结果：巡检数量，或执行异常时的异常堆栈
 */
public class InspectUnitResultInfo {

    private Long inspectUnitId;

    private int totalBillNum;

    private int totalBillEntryNum;

    private int isAlgoX;

    private String exceptionStackTrace;

    public static InspectUnitResultInfo acceptInsResult(Long inspectUnitId, InspectExtExecutorInfo executorInfo) {
        InspectUnitResultInfo info = new InspectUnitResultInfo();
        // The id is set on both paths, so a failed unit can still be matched to its log entry.
        info.inspectUnitId = inspectUnitId;
        // The values are copied at this moment; later setter calls on the executor result do not
        // reach this object.
        info.totalBillNum = executorInfo.getTotalBillNum();
        info.totalBillEntryNum = executorInfo.getTotalBillEntryNum();
        info.isAlgoX = executorInfo.getIsAlgoX();
        return info;
    }

    /**
     * The arguments come in the opposite order to acceptInsResult: trace first, then id. The
     * counts and isAlgoX stay 0 on this path.
     */
    public static InspectUnitResultInfo acceptExceptionStackTrace(String exceptionStackTrace, Long inspectUnitId) {
        InspectUnitResultInfo info = new InspectUnitResultInfo();
        info.inspectUnitId = inspectUnitId;
        info.exceptionStackTrace = exceptionStackTrace;
        return info;
    }

    public String getExceptionStackTrace() {
        return exceptionStackTrace;
    }

    public int getTotalBillNum() {
        return totalBillNum;
    }

    public int getTotalBillEntryNum() {
        return totalBillEntryNum;
    }

    public int getIsAlgoX() {
        return isAlgoX;
    }
}
