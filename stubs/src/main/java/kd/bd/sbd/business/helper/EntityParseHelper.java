// Stand-in for another app (base data): a field's full caption, "单据头.<field>" or "<entry>.<field>".
package kd.bd.sbd.business.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

public class EntityParseHelper {

    /** The caption of the field (key, or "entry.key") on the type; "" when the type has no such field. */
    public static String buildPropFullCaption(MainEntityType type, String fieldKey) {
        IDataEntityProperty p = type == null || fieldKey == null ? null : type.findProperty(fieldKey);
        if (p == null) {
            return "";
        }
        IDataEntityType parent = p.getParent();
        String head = parent == null || parent instanceof MainEntityType ? "单据头" : text(parent.getDisplayName(), parent.getName());
        return head + "." + text(p.getDisplayName(), p.getName());
    }

    private static String text(LocaleString s, String name) {
        return s != null && s.getLocaleValue() != null && !s.getLocaleValue().isEmpty() ? s.getLocaleValue() : name;
    }
}
