// Stand-in for the host platform: entity types by id, built from metadata/<id>.json (standin.Meta) or open.
package kd.bos.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Meta;
import standin.Store;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static MainEntityType getDataEntityType(String entityId) {
        JSONObject m = Store.metadata(entityId);
        synchronized (TYPES) {
            MainEntityType t = TYPES.get(entityId);
            if (t == null) {
                t = m != null ? Meta.build(entityId, m) : new MainEntityType(entityId);
                TYPES.put(entityId, t);
            }
            return t;
        }
    }

    /** The type of the entity; the stand-in gives the whole type whatever fields are asked for. */
    public static MainEntityType getSubDataEntityType(String entityId, Collection<String> properties) {
        return getDataEntityType(entityId);
    }

    public static DynamicObjectType getDataEntityType(String entityId, boolean withEntries) {
        return getDataEntityType(entityId);
    }

    /** The operations of an entity: its metadata's "operations" array ({"key", "type", "name"}), name as a map. */
    public static java.util.List<Map<String, Object>> getDataEntityOperate(String entityId) {
        java.util.List<Map<String, Object>> ops = new java.util.ArrayList<>();
        JSONObject m = Store.metadata(entityId);
        com.alibaba.fastjson.JSONArray arr = m == null ? null : m.getJSONArray("operations");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Map<String, Object> op = new java.util.LinkedHashMap<>(o);
            Object name = o.get("name");
            if (!(name instanceof Map)) {
                op.put("name", new kd.bos.dataentity.entity.LocaleString(name == null ? o.getString("key") : name.toString()));
            }
            ops.add(op);
        }
        return ops;
    }

    public static Map<String, Object> getDataEntityOperate(String entityId, String opKey) {
        for (Map<String, Object> op : getDataEntityOperate(entityId)) {
            if (opKey != null && opKey.equals(op.get("key"))) {
                return op;
            }
        }
        return null;
    }

    /** The table of an entity's header (tableKey = entity id) or entry (tableKey = entry key). */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(String entityNumber, String tableKey) {
        return kd.bos.entity.botp.runtime.TableDefine.of(entityNumber, tableKey);
    }

    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(Long tableId) {
        return kd.bos.entity.botp.runtime.TableDefine.byId(tableId);
    }

    /** Stand-in: forgets every type (called by standin.Store.reset). */
    public static void clear() {
        synchronized (TYPES) {
            TYPES.clear();
        }
    }
}
