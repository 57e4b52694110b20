// Stand-in for the host platform: a data entity keeping values by property name. Dotted paths are followed
// through references on get; a reference holding a pk is turned into the referenced object from standin.Store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import standin.Values;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();
    private boolean stored;

    public DynamicObject(DynamicObjectType type) {
        this.type = type != null ? type : new DynamicObjectType("dynamicobject");
        for (IDataEntityProperty p : this.type.getProperties().toArray(new IDataEntityProperty[0])) {
            if (p instanceof DynamicProperty) {
                Object d = ((DynamicProperty) p).getDefaultValue();
                if (d != null) {
                    values.put(p.getName(), d);
                } else if (p instanceof kd.bos.entity.property.MuliLangTextProp) {
                    // a multi-language field reads as an empty text, never as null
                    values.put(p.getName(), new OrmLocaleValue());
                } else if (p instanceof kd.bos.entity.property.TextProp || p instanceof kd.bos.entity.property.ComboProp) {
                    // a text or combo field never set reads as an empty text, as on the host
                    values.put(p.getName(), "");
                }
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        DynamicProperty p = type.getProperty(name);
        // A name that is not a property returns null here (or follows a dotted path or an _id
        // suffix), unlike the host platform, which throws for an unknown property.
        if (p == null && !values.containsKey(name)) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                return getPath(name.substring(0, dot), name.substring(dot + 1));
            }
            if (name.endsWith("_id")) {
                String base = name.substring(0, name.length() - 3);
                if (type.getProperty(base) instanceof DynamicComplexProperty) {
                    return Values.pkOf(values.get(base));
                }
            }
            return null;
        }
        Object v = values.get(name);
        if (v == null && p instanceof DynamicCollectionProperty) {
            DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            v = p instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(itemType, this)
                    : new DynamicObjectCollection(itemType, this);
            values.put(name, v);
        } else if (v != null && !(v instanceof DynamicObject) && p instanceof BasedataProp) {
            DynamicObject ref = standin.Store.reference(((BasedataProp) p).getBaseEntityId(), v);
            if (ref != null && !stored) {
                values.put(name, ref);
            }
            v = ref;
        }
        return v;
    }

    private Object getPath(String head, String rest) {
        Object v = get(head);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get(rest);
        }
        if (v == null && "id".equals(rest) && type.getProperty(head) instanceof DynamicComplexProperty) {
            return Values.pkOf(values.get(head));
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            if (name.endsWith("_id")) {
                String base = name.substring(0, name.length() - 3);
                if (type.getProperty(base) instanceof DynamicComplexProperty) {
                    set(base, value);
                    return;
                }
            }
            // An unknown property is added to the type on the fly instead of being rejected as on
            // the host platform.
            p = type.ensureProperty(name, value);
        }
        Object v = p.convertValue(value);
        if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getParent() == null) {
            ((DynamicObjectCollection) v).setParent(this);
        }
        values.put(name, v);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    @Override
    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return values.get(pk != null ? pk.getName() : "id");
    }

    public void setPkValue(Object pk) {
        IDataEntityProperty p = type.getPrimaryKey();
        set(p != null ? p.getName() : "id", pk);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public String getString(int index) {
        return Values.toStr(get(index));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Values.toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        // An unknown name gets a new open collection of rows, where the host platform would throw
        // for a missing property.
        if (v == null && type.getProperty(name) == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(type.newOpenItemType(name), this);
            set(name, rows);
            return rows;
        }
        return null;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return v == null ? new LocaleString() : new LocaleString(Values.toStr(v));
    }

    /** Objects of the stand-in are always fully loaded. */
    public boolean isInitialized() {
        return true;
    }

    /** Stand-in internal: the value as kept (a reference may still be its pk). */
    public Object getRawValue(String name) {
        return values.get(name);
    }

    /** Stand-in internal: marks the store's own copy, which keeps references as pks. */
    public void standinStored() {
        stored = true;
    }

    /** Stand-in internal: all kept values by property name. */
    public Map<String, Object> standinValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
