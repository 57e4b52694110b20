/*
 * Resolves a field's display caption on a bill header or on a named entry. It returns the field
 * key itself when the entity, entry or field is missing, or the field has no display name.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;

/**
 * 取字段在单据上的显示名称
 */
public class MetaDataHelper {

    /**
     * 单据头字段的显示名称，字段不存在时返回字段标识
     */
    public static String getPropertyAlias(IDataEntityType dt, String field) {
        return getAlias(dt, field);
    }

    /**
     * 分录（或子分录）字段的显示名称，字段不存在时返回字段标识
     */
    public static String getEntryPropertyAlias(IDataEntityType dt, String entryName, String field) {
        // Entries are matched by exact name among those returned by
        // ChangeModelHelper.getChildEntities, and the first match wins.
        for (EntityType entry : ChangeModelHelper.getChildEntities(dt)) {
            if (entry.getName().equals(entryName)) {
                return getAlias(entry, field);
            }
        }
        return field;
    }

    private static String getAlias(IDataEntityType dt, String field) {
        IDataEntityProperty property = dt == null ? null : dt.getProperties().get(field);
        if (property == null || property.getDisplayName() == null) {
            return field;
        }
        return property.getDisplayName().getLocaleValue();
    }
}
