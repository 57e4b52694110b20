/*
 * Subclasses run a plan's enabled inspect units in series or in parallel and return one result per
 * unit. Before the units run, initLogToolsEntry fills the shared InspectUnitContext map so that
 * each unit can find the log entry row it writes to.
 */
package kd.mpscmm.msbd.algox.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ShardingUtil;
import kd.mpscmm.msbd.algox.common.info.InspectLogToolsInfo;
import kd.mpscmm.msbd.algox.common.info.InspectUnitResultInfo;
import kd.mpscmm.msbd.algox.common.util.InspectUnitContext;

/**
 * 巡检方案执行服务基类（串行、并行）
 */
public abstract class AbstractInspectPlanService {

    /**
     * 执行巡检方案下的巡检单元
     * @param inspectUnitList 启用的巡检单元
     * @param inspectPlanQFilter 方案过滤条件
     * @param timeOut 超时时间（分钟），0 为 30 分钟
     * @param batchMaxNum 批次最大数量
     * @param broadcast 广播分片信息，单机执行时为 null
     */
    public abstract List<InspectUnitResultInfo> executeInspectUnits(DynamicObject[] inspectUnitList, List<QFilter> inspectPlanQFilter,
                                                                    long timeOut, long batchMaxNum, ShardingUtil.BroadcastVO broadcast);

    /**
     * 将巡检日志分录与巡检单元对应起来：巡检单元id → 日志分录id
     */
    protected void initLogToolsEntry(InspectLogToolsInfo inspectLogToolsInfo, InspectUnitContext inspectUnitContext) {
        // Each row of the log's entry collection belongs to one inspect unit. The unit id in the
        // "inspectunit" field is the key and the row's own primary key is the value.
        for (DynamicObject row : inspectLogToolsInfo.getResult().getDynamicObjectCollection("entryentity")) {
            // If two rows name the same unit, Map.put keeps the later row's id.
            inspectUnitContext.getLogEntryIdInspectId().put(row.getLong("inspectunit"), (Long) row.getPkValue());
        }
    }
}
