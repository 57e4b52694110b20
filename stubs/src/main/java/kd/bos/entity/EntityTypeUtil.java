// Stand-in for the host platform: the filter columns of an entity type (one per field: fieldName, caption, type).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityTypeUtil {
    public List<Map<String, Object>> getFilterColumns(EntityType entityType, boolean withEntries) {
        List<Map<String, Object>> cols = new ArrayList<>();
        Map<String, IDataEntityProperty> fields = entityType instanceof MainEntityType
            ? ((MainEntityType) entityType).getAllFields() : entityType.getFields();
        for (IDataEntityProperty p : fields.values()) {
            Map<String, Object> col = new LinkedHashMap<>();
            String key = p.getParent() == entityType || p.getParent() == null ? p.getName()
                : p.getParent().getName() + "." + p.getName();
            col.put("fieldName", key);
            col.put("caption", p.getDisplayName().getLocaleValue());
            col.put("type", p.getClass().getSimpleName());
            cols.add(col);
        }
        return cols;
    }
}
