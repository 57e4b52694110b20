// Stand-in for the host platform: the values a formula sees for one row of an entity (header or entry row):
// the row's own fields first, then those of the rows it belongs to.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class RowDataModel {
    private final String entityKey;
    private final MainEntityType mainEntityType;
    private DynamicObject rowContext;

    public RowDataModel(String entityKey, MainEntityType mainEntityType) {
        this.entityKey = entityKey;
        this.mainEntityType = mainEntityType;
    }

    public void setRowContext(DynamicObject rowContext) {
        this.rowContext = rowContext;
    }

    /** A field of the row ("qty" or "billentry.qty"), else of a parent row ("billno"); null when none has it. */
    public Object getValue(String key) {
        String name = entityKey != null && key.startsWith(entityKey + ".") ? key.substring(entityKey.length() + 1) : key;
        Object row = rowContext;
        while (row instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) row;
            String head = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
            if (obj.containsProperty(head)) {
                return obj.get(name);
            }
            row = obj.getParent();
        }
        return null;
    }

    /** The bill's property a field path names: "qty", "billentry.qty" or "billentry.material.number" (the
     * reference "material" for a path through a reference); null when none. */
    public static kd.bos.dataentity.metadata.dynamicobject.DynamicProperty findProperty(MainEntityType type, String path) {
        if (type == null || path == null) {
            return null;
        }
        String entry = null;
        for (String segment : path.split("\\.")) {
            if (entry == null && type.getAllEntities().containsKey(segment) && type.getAllEntities().get(segment) != type) {
                entry = segment;
                continue;
            }
            kd.bos.dataentity.metadata.IDataEntityProperty p = type.findProperty(entry == null ? segment : entry + "." + segment);
            return p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                    ? (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p : null;
        }
        return null;
    }
}
