/*
 * Builds a readable "parent.field" caption for an entity property. Header fields use the header
 * label, and entry fields use the entry's caption. Each part prefers the localized display name
 * and falls back to the identifier. A null property, entity or key yields an empty string.
 */
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;

/**
 * 实体解析工具类
 */
public class EntityParseHelper {

    /**
     * 字段的全称：表头字段为 "单据头.字段名称"，分录字段为 "分录名称.字段名称"
     */
    public static String buildPropFullCaption(IDataEntityProperty property) {
        if (property == null) {
            return "";
        }
        IDataEntityType parent = property.getParent();
        String parentCaption;
        // A property with no parent is treated like a header field, so it still gets the header
        // label.
        if (parent == null || parent instanceof MainEntityType) {
            parentCaption = ResManager.loadKDString("单据头", "EntityParseHelper_0", "mpscmm-msbd-common");
        } else {
            parentCaption = caption(parent.getDisplayName(), parent.getName());
        }
        return parentCaption + "." + caption(property.getDisplayName(), property.getName());
    }

    /**
     * 实体上字段（字段标识或 "分录标识.字段标识"）的全称，实体没有该字段时返回空串
     */
    public static String buildPropFullCaption(MainEntityType entityType, String fieldKey) {
        if (entityType == null || fieldKey == null) {
            return "";
        }
        return buildPropFullCaption(entityType.findProperty(fieldKey));
    }

    /**
     * A blank localized value counts as missing, so a field whose display name is empty shows its
     * identifier instead.
     */
    private static String caption(LocaleString displayName, String name) {
        if (displayName != null && StringUtils.isNotBlank(displayName.getLocaleValue())) {
            return displayName.getLocaleValue();
        }
        return name;
    }
}
