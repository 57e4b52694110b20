/*
 * Builds an ORM-backed AlgoX input that reads inspectEntity with the given fields and filters.
 * Rows are ordered by the partition field when one is set.
 */
package kd.mpscmm.msbd.algox.business.function.input;

import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * 以巡检实体的过滤结果作为 AlgoX 输入
 */
public class InspectCustomizedInput {

    private final String inspectEntity;

    private final QFilter[] qFilters;

    /**
     * SQL下推字段：设置时按该字段顺序读取
     */
    private final String partitionSqlField;

    public InspectCustomizedInput(String inspectEntity, QFilter[] qFilters, String partitionSqlField) {
        this.inspectEntity = inspectEntity;
        this.qFilters = qFilters;
        this.partitionSqlField = partitionSqlField;
    }

    public Input createBizDataInput(String fields) {
        // A blank or empty partition field gives no ordering.
        String orderBy = StringUtils.isBlank(partitionSqlField) ? null : partitionSqlField;
        // Filters are fixed per instance, while the field list is chosen on each call.
        return new OrmInput(getClass().getName(), inspectEntity, fields, qFilters, orderBy);
    }
}
