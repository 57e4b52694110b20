/*
 * Looks up the default bill type of a bill entity.
 */
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据类型工具类
 */
public class BillTypeHelper {

    /**
     * 实体的默认单据类型id（bos_billtype），没有时返回 null
     */
    public static Object getBillTypeByEntity(String entityNumber) {
        QFilter entityFilter = new QFilter("billformid", "=", entityNumber);
        QFilter defaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
        // The lookup needs both the entity match and the default flag, so an entity with only
        // non-default types returns null.
        DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "id",
                new QFilter[] { entityFilter, defaultFilter });
        // The id comes back as a Long held in an Object.
        return billType == null ? null : billType.getLong("id");
    }
}
