/*
 * Base for log clearing rules that share one context. Subclasses implement exeClearPloy and use
 * the helpers: getCleanFilter turns the context's saved filter JSON into query filters for the log
 * entity, checkFieldIsExist tests the entity's metadata for a field, and deleteLogPkId deletes log
 * rows by primary key. Each helper reads the log entity name from the context, so that name must
 * be set before they run.
 */
package kd.mpscmm.msbd.serviceflow.business.clearploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.serviceflow.business.service.UnifyLogClearPloyContext;
import kd.mpscmm.msbd.serviceflow.common.info.TransformLogInfo;

/**
 * 日志清理规则基类
 */
public abstract class AbstractUnifyLogClearPloy {

    /**
     * Protected so subclasses read it directly; the getter returns the same object.
     */
    protected UnifyLogClearPloyContext unifyLogClearContext;

    public AbstractUnifyLogClearPloy(UnifyLogClearPloyContext unifyLogClearContext) {
        this.unifyLogClearContext = unifyLogClearContext;
    }

    public UnifyLogClearPloyContext getUnifyLogClearContext() {
        return unifyLogClearContext;
    }

    /**
     * 执行清理规则，清理数量与明细记入各实例的清理结果
     */
    public abstract void exeClearPloy(List<TransformLogInfo> transformLogInfoList);

    /**
     * 清理条件：上下文中的过滤条件 JSON 按日志实体解析为过滤条件；没有条件时返回 null
     */
    protected List<QFilter> getCleanFilter() {
        String cleanFilterStr = unifyLogClearContext.getCleanFilterStr();
        if (StringUtils.isBlank(cleanFilterStr)) {
            // Null means no filter was configured, unlike an empty list, which means the filter
            // JSON built no condition.
            return null;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(cleanFilterStr, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(
                MetadataServiceHelper.getDataEntityType(unifyLogClearContext.getLogEntity()), filterCondition);
        filterBuilder.buildFilter(false);
        List<QFilter> filters = new ArrayList<>(1);
        // A condition that builds to nothing leaves the list empty rather than holding null.
        if (filterBuilder.getQFilter() != null) {
            filters.add(filterBuilder.getQFilter());
        }
        return filters;
    }

    /**
     * 日志实体是否有该字段
     */
    protected boolean checkFieldIsExist(String field) {
        // Checks the entity's property metadata only, not whether any row holds a value.
        return MetadataServiceHelper.getDataEntityType(unifyLogClearContext.getLogEntity()).findProperty(field) != null;
    }

    /**
     * 按id删除日志实体的数据；没有id时不处理
     */
    protected void deleteLogPkId(List<Object> pkIds) {
        // A null or empty id list returns without calling the delete service.
        if (pkIds == null || pkIds.isEmpty()) {
            return;
        }
        // Deletes all given ids in one call with an in filter on id.
        DeleteServiceHelper.delete(unifyLogClearContext.getLogEntity(), new QFilter[] { new QFilter("id", "in", pkIds) });
    }
}
