// Stand-in for the host platform: copies of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Store;

public class OrmUtils {
    /** A deep copy; clearPk empties the pk of the copy and of its entry rows (a new object to save). */
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPk) {
        // Ignores onlyDbProperty; the host then copies stored properties only.
        DynamicObject copy = Store.copy((DynamicObject) dataEntity, false);
        copy.getDataEntityState().setFromDatabase(false);
        if (clearPk) {
            clearPk(copy);
        }
        return copy;
    }

    private static void clearPk(DynamicObject o) {
        o.setPkValue(o.getPkValue() instanceof String ? "" : (Object) 0L);
        for (Object v : o.standinValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearPk(row);
                }
            }
        }
    }
}
