/*
 * Helpers that find a property of a dynamic object by name and read a reference field's value from
 * either the entry itself or its parent bill.
 */
package kd.mpscmm.msbd.algorithm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.mpscmm.msbd.algorithm.model.bill.FieldInfo;

public class DynamicObjectUtils {

    /**
     * Returns the first property whose name equals propKey exactly, or null when none does.
     */
    public static IDataEntityProperty getProp(DynamicObject unitObj, String propKey) {
        DataEntityPropertyCollection properties = unitObj.getDataEntityType().getProperties();
        for (IDataEntityProperty prop : properties) {
            if (prop.getName().equals(propKey)) {
                return prop;
            }
        }
        return null;
    }

    /**
     * 按字段所在位置（单据头或单据体）从分录中取出该字段的值，其他位置返回null
     **/
    public static DynamicObject getValueFromEntry(DynamicObject entry, FieldInfo field) {
        DynamicObject controlObj = null;
        if (0 == field.getFieldType()) {
            // 单据头
            controlObj = (DynamicObject) entry.getParent();
        } else if (1 == field.getFieldType()) {
            // 单据体
            controlObj = entry;
        } else {
            return null;
        }
        // The value is cast to DynamicObject, so the field must hold a reference object or this
        // throws ClassCastException.
        DynamicObject unitObj = (DynamicObject) field.getProp().getValueFast(controlObj);
        return unitObj;
    }
}
