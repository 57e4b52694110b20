// Stand-in for the host platform: loads whole objects (copies) from standin.Store; the field lists are not needed
// there because every load gives the whole object.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Store;

/**
 * In this stub, every load reads the in-memory store directly. The cache variants therefore give
 * the same objects as the plain loads, whereas the platform serves them from its data cache. The
 * top limit is applied in memory after the store has filtered and ordered the rows.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityId) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityId));
    }

    public static DynamicObject[] load(String entityId, String selectFields, QFilter[] filters) {
        return load(entityId, selectFields, filters, null, -1);
    }

    public static DynamicObject[] load(String entityId, String selectFields, QFilter[] filters, String orderBy) {
        return load(entityId, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityId, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        List<DynamicObject> objs = Store.load(entityId, filters, orderBy);
        if (top >= 0 && objs.size() > top) {
            objs = objs.subList(0, top);
        }
        return objs.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityId) {
        return Store.reference(entityId, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityId, String selectFields) {
        return Store.reference(entityId, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.reference(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityId, QFilter[] filters) {
        List<DynamicObject> objs = Store.load(entityId, filters, null);
        return objs.isEmpty() ? null : objs.get(0);
    }

    public static DynamicObject loadSingle(String entityId, String selectFields, QFilter[] filters) {
        return loadSingle(entityId, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityId) {
        return Store.reference(entityId, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityId, String selectFields) {
        return Store.reference(entityId, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return Store.reference(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(String entityId, QFilter[] filters) {
        return loadSingle(entityId, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityId, String selectFields, QFilter[] filters) {
        return loadSingle(entityId, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityId, QFilter[] filters) {
        return byPk(Store.load(entityId, filters, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityId, String selectFields, QFilter[] filters) {
        return byPk(Store.load(entityId, filters, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityId, String selectFields, QFilter[] filters,
            String orderBy) {
        return byPk(Store.load(entityId, filters, orderBy));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityId) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject o = Store.reference(entityId, pk);
                if (o != null) {
                    out.put(o.getPkValue(), o);
                }
            }
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityId, String selectFields, Object[] pks) {
        return loadFromCache(pks, entityId);
    }

    /** Loads the referenced objects of the given objects' reference fields (the stand-in resolves them on get). */
    public static void loadRefence(Object[] dataEntities, kd.bos.dataentity.metadata.IDataEntityType type) {
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> objs) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }
}
