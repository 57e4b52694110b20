// Stand-in for the host platform: a named type of DynamicObject. Types are open: a property set on an
// object that its type does not declare is added to the type (see standin.Store for declared types).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    protected LocaleString displayName;
    protected IDataEntityType parent;
    protected final DynamicPropertyCollection properties = new DynamicPropertyCollection();
    protected String alias;
    protected String extendName;
    protected String dbRouteKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DynamicPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propName) {
        synchronized (properties) {
            for (IDataEntityProperty p : properties) {
                if (p.getName().equals(propName)) {
                    return (DynamicProperty) p;
                }
            }
        }
        return null;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        ISimpleProperty byName = null;
        for (IDataEntityProperty p : properties) {
            if (p instanceof ISimpleProperty) {
                if (((ISimpleProperty) p).isPrimaryKey()) {
                    return (ISimpleProperty) p;
                }
                if ("id".equals(p.getName())) {
                    byName = (ISimpleProperty) p;
                }
            }
        }
        return byName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getExtendName() {
        return extendName != null ? extendName : name;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    public void addProperty(DynamicProperty property) {
        synchronized (properties) {
            DynamicProperty old = getProperty(property.getName());
            if (old != null) {
                properties.remove(old);
            }
            property.setParent(this);
            property.setOrdinal(properties.size());
            properties.add(property);
        }
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    /** Stand-in: adds an undeclared property on first set, shaped by the value (entry rows or a plain value). */
    public DynamicProperty ensureProperty(String propName, Object value) {
        synchronized (properties) {
            DynamicProperty p = getProperty(propName);
            if (p != null) {
                return p;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
                if (itemType == null) {
                    itemType = newOpenItemType(propName);
                }
                p = newOpenCollectionProperty(propName, itemType);
            } else {
                p = new DynamicSimpleProperty(propName, value == null ? Object.class : value.getClass(), null);
            }
            addProperty(p);
            return p;
        }
    }

    /** Stand-in: the item type of an entry that is read before anything declares it. */
    public DynamicObjectType newOpenItemType(String propName) {
        DynamicObjectType t = new DynamicObjectType(propName);
        t.setParent(this);
        return t;
    }

    protected DynamicCollectionProperty newOpenCollectionProperty(String propName, DynamicObjectType itemType) {
        return new DynamicCollectionProperty(propName, itemType);
    }

    @Override
    public String toString() {
        return name;
    }
}
