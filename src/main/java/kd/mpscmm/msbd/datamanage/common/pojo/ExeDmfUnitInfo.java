/*
 * Carries the context of one inspection unit run to plugins; everything except the time-out is
 * fixed at construction. AbstractDmfPlugin reads getEntity to stamp the entity key on error
 * messages.
 */
package kd.mpscmm.msbd.datamanage.common.pojo;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 巡检插件执行时的巡检单元信息：方案与单元过滤条件、单元、自定义参数、待巡检实体、超时时间（秒）
 */
public class ExeDmfUnitInfo {

    private final List<QFilter> inspectPlanQFilter;

    private final Long inspectUnitId;

    private final List<QFilter> inspectUnitQFilter;

    private final String customParameter;

    private final String entity;

    /**
     * The only mutable field; it stays 0 until setTimeOut is called.
     */
    private long timeOut;

    public ExeDmfUnitInfo(List<QFilter> inspectPlanQFilter, Long inspectUnitId, List<QFilter> inspectUnitQFilter,
                          String customParameter, String entity) {
        this.inspectPlanQFilter = inspectPlanQFilter;
        this.inspectUnitId = inspectUnitId;
        this.inspectUnitQFilter = inspectUnitQFilter;
        this.customParameter = customParameter;
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }
}
