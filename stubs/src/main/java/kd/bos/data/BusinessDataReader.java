// Stand-in for the host platform: the data reader beneath BusinessDataServiceHelper (same store, same copies).
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(String entityId, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityId, filters);
    }

    /**
     * This overload ignores selectFields and loads every field, unlike the host platform, where
     * only the listed fields are loaded.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityId, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityId, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type);
    }

    /**
     * The loadReferenceData flag is ignored in this stub.
     */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    /**
     * This stub does nothing here; on the host platform this loads the referenced data of the
     * given entities.
     */
    public static void loadRefence(Object[] dataEntities, kd.bos.dataentity.metadata.IDataEntityType type) {
    }
}
