// Stand-in for the host platform: the primary key property every entity and entry type has ("id");
// a long key keeps integral numbers and numeric text as Long.
package standin;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class PkProp extends DynamicSimpleProperty {
    private final boolean longKey;

    public PkProp(String name, boolean longKey) {
        super(name, longKey ? Long.class : String.class, longKey ? (Object) 0L : "");
        this.longKey = longKey;
        setPrimaryKey(true);
    }

    @Override
    public Object convertValue(Object value) {
        if (longKey && value != null) {
            Object k = Values.key(value);
            return k instanceof Long ? k : value;
        }
        return value;
    }
}
