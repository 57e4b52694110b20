package kd.mpscmm.msbd.algox.business.logicsexecutor;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.algox.common.info.InspectExtExecutorInfo;

/**
 * 智能巡检单元逻辑
 */
public interface IIuUnitLogic {

    /**
     * 执行巡检单元逻辑
     * @param inspectUnit 巡检单元数据包
     * @param inspectUnitQFilter 单元过滤条件
     * @return 巡检数量结果
     */
    InspectExtExecutorInfo executeUnitLogic(DynamicObject inspectUnit, List<QFilter> inspectUnitQFilter);
}
