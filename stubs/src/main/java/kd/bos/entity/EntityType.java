// Stand-in for the host platform: an entity (header or entry) type with an "id" key and its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import standin.PkProp;

public class EntityType extends DynamicObjectType {
    protected String appId;

    public EntityType() {
        this(null);
    }

    public EntityType(String name) {
        this(name, true);
    }

    public EntityType(String name, boolean longKey) {
        super(name);
        addProperty(new PkProp("id", longKey));
    }

    /** A property of this entity or of any of its entries, by name or as "entry.field". */
    public IDataEntityProperty findProperty(String propName) {
        if (propName == null) {
            return null;
        }
        int dot = propName.indexOf('.');
        if (dot > 0) {
            EntityType entity = getAllEntities().get(propName.substring(0, dot));
            if (entity != null && entity != this) {
                return entity.findProperty(propName.substring(dot + 1));
            }
        }
        DynamicProperty own = getProperty(propName);
        if (own != null) {
            return own;
        }
        for (EntityType entity : getAllEntities().values()) {
            if (entity != this) {
                DynamicProperty p = entity.getProperty(propName);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** This entity and all entries below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(this, all);
        return all;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties().toArray(new IDataEntityProperty[0])) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                collectEntities((EntityType) ((EntryProp) p).getItemType(), all);
            }
        }
    }

    /** The fields of this entity itself (no entries, no key). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties().toArray(new IDataEntityProperty[0])) {
            if (!(p instanceof EntryProp) && !isSystemProperty(p)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    protected boolean isSystemProperty(IDataEntityProperty p) {
        return p instanceof PkProp;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public DynamicObjectType newOpenItemType(String propName) {
        EntryType t = this instanceof EntryType ? new SubEntryType(propName) : new EntryType(propName);
        t.setParent(this);
        return t;
    }

    @Override
    protected DynamicCollectionProperty newOpenCollectionProperty(String propName, DynamicObjectType itemType) {
        EntryProp p = itemType instanceof SubEntryType ? new SubEntryProp() : new EntryProp();
        p.setName(propName);
        p.setItemType(itemType);
        return p;
    }
}
