/*
 * Decides whether an entity is a change bill by looking, through cached plat_changemodel data, for
 * enabled change schemes whose xbill equals the entity id.
 */
package kd.mpscmm.msbd.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;

/**
 * 元数据工具类
 */
public class MetadataUtils {

    /**
     * 是否变更单：实体是某个启用的变更方案的型态动态表（plat_changemodel.xbill）
     */
    public static boolean isChangeBill(String entityId) {
        // A null or empty id returns false without any lookup.
        if (entityId == null || entityId.isEmpty()) {
            return false;
        }
        QFilter xBillFilter = new QFilter("xbill", "=", entityId);
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        Map<Object, DynamicObject> changeModels = BusinessDataServiceHelper.loadFromCache("plat_changemodel", "id",
                new QFilter[] { xBillFilter, enableFilter });
        // Only whether a match exists matters: one or more matching schemes give true.
        return changeModels != null && !changeModels.isEmpty();
    }
}
