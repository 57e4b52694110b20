/*
 * Provides an emptiness check and change detection for form field edits. isRealChanged(ChangeData)
 * takes the old and new values from a change event and hands them to the two-argument overload.
 * That overload decides whether an edit is a real change by comparing the values in a way that
 * depends on their type.
 */
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

public class CommonUtils {

    private static final Log log = LogFactory.getLog(CommonUtils.class);

    /**
     * Counts as empty: null, a zero-length String or StringBuffer, an empty collection or Map, or
     * a zero-length object array. Anything else, such as an empty StringBuilder, is not empty.
     */
    @SdkDeprecated
    public static boolean isNull(Object o) {
        if (o == null) {
            return true;
        }
        if ((o instanceof String) && (((String) o).length() == 0)) {
            return true;
        }
        if (o instanceof StringBuffer && ((StringBuffer) o).length() == 0) {
            return true;
        }
        if (o instanceof List && ((List<?>) o).isEmpty()) {
            return true;
        }
        if (o instanceof Collection && ((Collection<?>) o).isEmpty()) {
            return true;
        }
        if (o instanceof Object[] && ((Object[]) o).length == 0) {
            return true;
        }
        if (o instanceof Map && ((Map<?, ?>) o).size() == 0) {
            return true;
        }
        return false;
    }

    public static boolean isRealChanged(ChangeData changeSet) {

        if (changeSet == null) {
            return false;
        }

        Object oldObject = changeSet.getOldValue();
        Object newObject = changeSet.getNewValue();

        return isRealChanged(oldObject, newObject);
    }

    /**
     * Nulls decide first: both null means no change, and exactly one null means a change.
     */
    public static boolean isRealChanged(Object oldObject, Object newObject) {
        if (oldObject == null && newObject == null) {
            return false;
        } else if (oldObject == null) {
            return true;
        } else if (newObject == null) {
            return true;
        }

        //数值类型特殊处理，避免直接使用equals判断
        if (oldObject instanceof BigDecimal) {
            // BigDecimals are compared by value, so 1.0 against 1.00 is no change. A String new
            // value is parsed into a BigDecimal first, and any other new value type falls through
            // to no change.
            if (newObject instanceof BigDecimal && ((BigDecimal) oldObject).compareTo(((BigDecimal) newObject)) != 0) {
                return true;
            } else if (newObject instanceof String && ((BigDecimal) oldObject).compareTo(new BigDecimal(newObject.toString())) != 0) {
                return true;
            }
        } else if (oldObject.getClass().isAssignableFrom(newObject.getClass())) {

            // Data objects are compared by primary key alone, so two loaded copies of the same
            // record count as unchanged.
            if (newObject instanceof DynamicObject) {
                if (!((DynamicObject) newObject).getPkValue().equals(((DynamicObject) oldObject).getPkValue())) {
                    return true;
                }

            } else if (newObject instanceof OrmLocaleValue && oldObject instanceof OrmLocaleValue) {
                // Multi-language text is compared on its locale value; a null locale value on
                // either side counts as a change, even when both are null.
                if (((OrmLocaleValue) newObject).getLocaleValue() == null) {
                    return true;
                } else if (((OrmLocaleValue) oldObject).getLocaleValue() == null) {
                    return true;
                } else if (!((OrmLocaleValue) oldObject).getLocaleValue().equals(((OrmLocaleValue) newObject).getLocaleValue())) {
                    return true;
                }
            } else if (!oldObject.equals(newObject)) {
                return true;
            }
        }

        return false;
    }

}
