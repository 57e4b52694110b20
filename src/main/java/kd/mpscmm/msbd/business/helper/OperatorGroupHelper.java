/*
 * Lists the ids of enabled operator groups of one type that an organization may use. It runs a
 * single query that combines the org base-data filter with type and enable filters. A null org
 * yields an empty list.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;

/**
 * 业务组工具类
 */
public class OperatorGroupHelper {

    /**
     * 组织可使用的、启用的某类业务组id
     */
    public static List<Long> getAllOperatorGroupByOrg(Long orgId, String operatorGroupType) {
        List<Long> groupIds = new ArrayList<>(16);
        // The list is empty and mutable, so callers can add to it without first checking for null.
        if (orgId == null) {
            return groupIds;
        }
        QFilter orgFilter = BaseDataHelper.getBaseDataFilterByOrg("bd_operatorgroup", orgId, false);
        QFilter typeFilter = new QFilter("operatorgrouptype", "=", operatorGroupType);
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        for (DynamicObject group : QueryServiceHelper.query("bd_operatorgroup", "id",
                new QFilter[] { orgFilter, typeFilter, enableFilter })) {
            groupIds.add(group.getLong("id"));
        }
        return groupIds;
    }
}
