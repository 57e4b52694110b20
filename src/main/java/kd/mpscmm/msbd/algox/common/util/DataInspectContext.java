/*
 * Carries plan-level settings from the code that starts a plan to the execution services on the
 * same thread. Storage is a plain ThreadLocal, so threads in a worker pool do not see a context
 * set by the starting thread; values they need must be passed in explicitly, as InspectUnitContext
 * is.
 */
package kd.mpscmm.msbd.algox.common.util;

import kd.mpscmm.msbd.algox.common.info.InspectLogToolsInfo;

/**
 * 巡检方案执行上下文：由方案执行方在当前线程设置，巡检执行服务读取
 */
public class DataInspectContext {

    /**
     * One context per thread. A later set replaces the earlier one.
     */
    private static final ThreadLocal<DataInspectContext> CONTEXT = new ThreadLocal<>();

    private final InspectLogToolsInfo inspectLogToolsInfo;

    /**
     * 最大单据巡检量，0 表示不限
     */
    private final long maxInspectNum;

    /**
     * 最大并行巡检数
     */
    private final long maxParallelNum;

    public DataInspectContext(InspectLogToolsInfo inspectLogToolsInfo, long maxInspectNum, long maxParallelNum) {
        this.inspectLogToolsInfo = inspectLogToolsInfo;
        this.maxInspectNum = maxInspectNum;
        this.maxParallelNum = maxParallelNum;
    }

    public static DataInspectContext get() {
        // Returns null on any thread where set was never called.
        return CONTEXT.get();
    }

    public static void set(DataInspectContext context) {
        CONTEXT.set(context);
    }

    public InspectLogToolsInfo getInspectLogToolsInfo() {
        return inspectLogToolsInfo;
    }

    public long getMaxInspectNum() {
        return maxInspectNum;
    }

    public long getMaxParallelNum() {
        return maxParallelNum;
    }
}
