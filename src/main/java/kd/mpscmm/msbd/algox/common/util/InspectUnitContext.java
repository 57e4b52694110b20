/*
 * Plan-wide values shared by every inspect unit of one run: plan filters, limits, the timeout, the
 * sharding broadcast and the map from unit id to log entry id. The fields are final, but the list
 * and the map are kept as the caller's own objects. The map is filled by initLogToolsEntry and
 * read while units run, so it must be complete before any unit starts.
 */
package kd.mpscmm.msbd.algox.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ShardingUtil;

/**
 * 一次巡检方案执行中各巡检单元共用的信息
 */
public class InspectUnitContext {

    private final List<QFilter> inspectPlanQFilter;

    private final long maxInspectNum;

    private final long batchMaxNum;

    /**
     * 超时时间（秒）
     */
    private final long timeOut;

    /**
     * Null when the plan runs on a single machine.
     */
    private final ShardingUtil.BroadcastVO broadcast;

    /**
     * 巡检单元id → 巡检日志分录id
     */
    private final Map<Long, Long> logEntryIdInspectId;

    /**
     * maxInspectNum, batchMaxNum and timeOut are all longs in that order, so swapped arguments
     * would still compile.
     */
    public InspectUnitContext(List<QFilter> inspectPlanQFilter, long maxInspectNum, long batchMaxNum, long timeOut,
                              ShardingUtil.BroadcastVO broadcast, Map<Long, Long> logEntryIdInspectId) {
        this.inspectPlanQFilter = inspectPlanQFilter;
        this.maxInspectNum = maxInspectNum;
        this.batchMaxNum = batchMaxNum;
        this.timeOut = timeOut;
        this.broadcast = broadcast;
        this.logEntryIdInspectId = logEntryIdInspectId;
    }

    /**
     * Returns the caller's list itself; executors copy its filters into their own per-unit list.
     */
    public List<QFilter> getInspectPlanQFilter() {
        return inspectPlanQFilter;
    }

    public long getMaxInspectNum() {
        return maxInspectNum;
    }

    public long getBatchMaxNum() {
        return batchMaxNum;
    }

    public long getTimeOut() {
        return timeOut;
    }

    public ShardingUtil.BroadcastVO getBroadcast() {
        return broadcast;
    }

    /**
     * Returns the live map, so a put through this getter is seen by every unit sharing the
     * context.
     */
    public Map<Long, Long> getLogEntryIdInspectId() {
        return logEntryIdInspectId;
    }
}
