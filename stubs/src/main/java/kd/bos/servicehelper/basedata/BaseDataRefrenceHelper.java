// Stand-in for the host platform: whether a base-data object is referenced by any object kept in the store.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import standin.Store;

public class BaseDataRefrenceHelper {

    /** True when some stored object (header or entry row) of any entity refers to entityId's object with this pk. */
    public static boolean isRefrenced(String entityId, Object pk) {
        for (String id : Store.entityIds()) {
            for (DynamicObject obj : Store.stored(id)) {
                if (refers(obj, entityId, String.valueOf(pk))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject obj, String entityId, String pk) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties().toArray(new IDataEntityProperty[0])) {
            Object value = obj.get(p.getName());
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                if (entityId.equals(ref.getDataEntityType().getName()) && pk.equals(String.valueOf(ref.getPkValue()))) {
                    return true;
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (refers(row, entityId, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
