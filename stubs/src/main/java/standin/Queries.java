// Stand-in for the host platform: ORM queries over standin.Store - select lists ("id, app.number, entryentity.qty
// as q", text joined with || as in "''||entryentity.a||entryentity.b key"), one flat row per entry row when entry
// fields are selected, order by.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Queries are evaluated in memory over Store's objects rather than as SQL, so aggregate functions
 * and group by, which the host's ORM accepts, are not handled.
 */
public final class Queries {
    private Queries() {
    }

    /** Parsed select list: [path, alias] pairs; "*" or blank selects the header's own fields. */
    public static List<String[]> fields(String entityId, String selectFields) {
        List<String[]> out = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || selectFields.trim().equals("*")) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
            for (Object p : type.getProperties().toArray()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    String n = ((DynamicProperty) p).getName();
                    out.add(new String[] {n, n});
                }
            }
            return out;
        }
        for (String part : selectFields.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] words = f.split("\\s+");
            if (words.length == 3 && words[1].equalsIgnoreCase("as")) {
                out.add(new String[] {words[0], words[2]});
            } else if (words.length == 2) {
                out.add(new String[] {words[0], words[1]});
            } else {
                out.add(new String[] {f, f});
            }
        }
        return out;
    }

    /** Query rows as [alias -> value] maps: references give their pk, one row per selected entry row. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> rows(String entityId, List<String[]> fields, QFilter[] filters,
            String orderBy, int top) {
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject obj : Store.stored(entityId)) {
            for (Map<String, DynamicObject> bound : bindings(obj, fields)) {
                if (!Filters.test(filters, obj, bound)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (String[] f : fields) {
                    if (f[0].contains("||")) {
                        row.put(f[1], joined(obj, f[0], bound));
                        continue;
                    }
                    List<Object> vals = Filters.values(obj, f[0], bound);
                    row.put(f[1], plainValue(vals.isEmpty() ? null : vals.get(0)));
                }
                found.add(new Object[] {obj, bound, row});
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String[]> keys = orderKeys(orderBy);
            found.sort((a, b) -> {
                for (String[] k : keys) {
                    int c = Values.compare(orderValue(a, k[0]), orderValue(b, k[0]));
                    if (c != 0) {
                        return "desc".equals(k[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object[] f : found) {
            out.add((Map<String, Object>) f[2]);
        }
        if (top >= 0 && out.size() > top) {
            out = new ArrayList<>(out.subList(0, top));
        }
        return out;
    }

    /** A sort value: the selected column of that name, else the path on the object (same entry rows). */
    @SuppressWarnings("unchecked")
    private static Object orderValue(Object[] found, String key) {
        Map<String, Object> row = (Map<String, Object>) found[2];
        if (row.containsKey(key)) {
            return row.get(key);
        }
        List<Object> vals = Filters.values((DynamicObject) found[0], key, (Map<String, DynamicObject>) found[1]);
        return vals.isEmpty() ? null : plainValue(vals.get(0));
    }

    /** The rows as DynamicObjects of one open type whose properties are the aliases. */
    public static DynamicObjectCollection collection(String entityId, List<String[]> fields,
            List<Map<String, Object>> rows) {
        DynamicObjectType type = new DynamicObjectType(entityId);
        for (String[] f : fields) {
            type.addProperty(new DynamicSimpleProperty(f[1], Object.class, null));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Map<String, Object> r : rows) {
            DynamicObject o = new DynamicObject(type);
            o.standinValues().putAll(r);
            out.add(o);
        }
        return out;
    }

    /** "''||a||b": the parts as text, one after the other; an empty reference gives 0 (as the database keeps it). */
    private static String joined(DynamicObject obj, String expr, Map<String, DynamicObject> bound) {
        StringBuilder sb = new StringBuilder();
        for (String part : expr.split("\\|\\|")) {
            String p = part.trim();
            if (p.length() >= 2 && p.startsWith("'") && p.endsWith("'")) {
                sb.append(p, 1, p.length() - 1);
                continue;
            }
            List<Object> vals = Filters.values(obj, p, bound);
            Object v = plainValue(vals.isEmpty() ? null : vals.get(0));
            sb.append(v != null ? Values.toStr(v) : isReference(obj.getDataEntityType(), p.split("\\.")) ? "0" : "");
        }
        return sb.toString();
    }

    private static boolean isReference(DynamicObjectType t, String[] segs) {
        for (int i = 0; i < segs.length && t != null; i++) {
            DynamicProperty p = t.getProperty(segs[i]);
            if (i == segs.length - 1) {
                return p instanceof DynamicComplexProperty;
            }
            t = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType()
                : p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getDynamicComplexPropertyType() : null;
        }
        return false;
    }

    private static Object plainValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        return Values.plain(v);
    }

    /** One binding (entry path -> row, or null for no rows) per combination of rows of the selected entries. */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, List<String[]> fields) {
        List<String> entryPaths = new ArrayList<>();
        for (String[] f : fields) {
          for (String part : f[0].split("\\|\\|")) {
            String[] segs = part.trim().split("\\.");
            DynamicObjectType t = obj.getDataEntityType();
            String prefix = "";
            for (int i = 0; i < segs.length - 1 && t != null; i++) {
                DynamicProperty p = t.getProperty(segs[i]);
                prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
                if (p instanceof DynamicCollectionProperty) {
                    if (!entryPaths.contains(prefix)) {
                        entryPaths.add(prefix);
                    }
                    t = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                } else {
                    break;
                }
            }
          }
        }
        Collections.sort(entryPaths, Comparator.comparingInt(String::length));
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        out.add(new HashMap<>());
        for (String path : entryPaths) {
            int dot = path.lastIndexOf('.');
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : out) {
                DynamicObject parent = dot < 0 ? obj : b.get(path.substring(0, dot));
                DynamicObjectCollection rows = parent == null ? null
                    : parent.getDynamicObjectCollection(path.substring(dot + 1));
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(path, null);
                    next.add(nb);
                } else {
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> nb = new HashMap<>(b);
                        nb.put(path, row);
                        next.add(nb);
                    }
                }
            }
            out = next;
        }
        return out;
    }

    /** "a asc, b desc" as [field, asc|desc] pairs. */
    public static List<String[]> orderKeys(String orderBy) {
        List<String[]> keys = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                keys.add(new String[] {w[0], w.length > 1 ? w[1].toLowerCase() : "asc"});
            }
        }
        return keys;
    }

    /** Sorts objects by the order-by paths. */
    public static void sort(List<DynamicObject> objs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        List<String[]> keys = orderKeys(orderBy);
        objs.sort((a, b) -> {
            for (String[] k : keys) {
                List<Object> va = Filters.values(a, k[0], null);
                List<Object> vb = Filters.values(b, k[0], null);
                int c = Values.compare(va.isEmpty() ? null : va.get(0), vb.isEmpty() ? null : vb.get(0));
                if (c != 0) {
                    return "desc".equals(k[1]) ? -c : c;
                }
            }
            return 0;
        });
    }
}
