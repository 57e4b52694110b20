// Stand-in for the host platform: the one in-memory store behind the data service helpers. Objects by entity id
// and pk; every object handed out is a copy, every save keeps a copy (references as their pk). reset() clears it,
// reloads metadata/<entityId>.json and data/<entityId>.json from the class path (format in stubs/README.md).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final long FIRST_ID = 100000L;
    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    private static Map<String, JSONObject> meta = new HashMap<>();
    private static long nextId = FIRST_ID;
    private static boolean loaded;

    private Store() {
    }

    /** Clears every object, reloads metadata/*.json and data/*.json from the class path, restarts the ids. */
    public static synchronized void reset() {
        DATA.clear();
        nextId = FIRST_ID;
        meta = new HashMap<>();
        for (Map.Entry<String, String> e : resources("metadata").entrySet()) {
            meta.put(e.getKey(), JSON.parseObject(e.getValue(), Feature.OrderedField));
        }
        EntityMetadataCache.clear();
        loaded = true;
        for (Map.Entry<String, String> e : resources("data").entrySet()) {
            JSONArray rows = JSON.parseArray(e.getValue());
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(e.getKey());
            List<DynamicObject> objs = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                objs.add(fromJson(type, rows.getJSONObject(i)));
            }
            save(objs.toArray(new DynamicObject[0]));
        }
    }

    private static synchronized void ensure() {
        if (!loaded) {
            reset();
        }
    }

    /** The metadata JSON of an entity (metadata/<entityId>.json), or null when none declares it. */
    public static synchronized JSONObject metadata(String entityId) {
        ensure();
        return meta.get(entityId);
    }

    /** Declares an entity's metadata for this run only (another app's entity a run needs, as the run's input, where
     * a metadata file could clash with another folder's): it replaces any file's until the next reset(). */
    public static synchronized void declare(String entityId, JSONObject metadata) {
        ensure();
        meta.put(entityId, metadata);
        EntityMetadataCache.clear();
    }

    /** A new id, as given on save to headers and entry rows that have none. */
    public static synchronized long newId() {
        return nextId++;
    }

    /** A copy of the stored object with that pk, or null. */
    public static synchronized DynamicObject reference(String entityId, Object pk) {
        ensure();
        if (entityId == null || pk == null) {
            return null;
        }
        JSONObject m = meta.get(entityId);
        Map<Object, DynamicObject> rows = DATA.get(entityId);
        DynamicObject o = SqlBridge.bridged(m) ? SqlBridge.read(entityId, m, pk)
            : rows == null ? null : rows.get(Values.key(pk));
        return o == null ? null : copy(o, false);
    }

    /** Copies of the stored objects that pass the filters (null: all), in store order or by orderBy. */
    public static synchronized List<DynamicObject> load(String entityId, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : stored(entityId)) {
            if (Filters.test(filters, o)) {
                out.add(copy(o, false));
            }
        }
        Queries.sort(out, orderBy);
        return out;
    }

    /** The ids of the entities that hold stored objects (in memory or bridged to a table). */
    public static synchronized List<String> entityIds() {
        ensure();
        java.util.Set<String> ids = new java.util.TreeSet<>(DATA.keySet());
        for (Map.Entry<String, JSONObject> e : meta.entrySet()) {
            if (SqlBridge.bridged(e.getValue())) {
                ids.add(e.getKey());
            }
        }
        return new ArrayList<>(ids);
    }

    /** The stored objects themselves (read only: for queries inside the stand-in). */
    public static synchronized List<DynamicObject> stored(String entityId) {
        ensure();
        if (SqlBridge.bridged(meta.get(entityId))) {
            return SqlBridge.readAll(entityId, meta.get(entityId));
        }
        Map<Object, DynamicObject> rows = DATA.get(entityId);
        return rows == null ? Collections.<DynamicObject>emptyList() : new ArrayList<>(rows.values());
    }

    /** Keeps a copy of each object under its entity (its type's name); gives ids where missing. */
    public static synchronized Object[] save(DynamicObject[] objs) {
        ensure();
        if (objs == null) {
            return new Object[0];
        }
        Date now = new Date();
        for (DynamicObject obj : objs) {
            prepare(obj, now);
            String entityId = obj.getDataEntityType().getName();
            if (SqlBridge.bridged(meta.get(entityId))) {
                SqlBridge.write(meta.get(entityId), obj);
                obj.getDataEntityState().setFromDatabase(true);
                continue;
            }
            DATA.computeIfAbsent(entityId, k -> new LinkedHashMap<>()).put(Values.key(obj.getPkValue()), copy(obj, true));
            obj.getDataEntityState().setFromDatabase(true);
        }
        return objs;
    }

    /** Deletes the objects that pass the filters (null: all); returns how many. */
    public static synchronized int delete(String entityId, QFilter[] filters) {
        ensure();
        if (SqlBridge.bridged(meta.get(entityId))) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject o : stored(entityId)) {
                if (Filters.test(filters, o)) {
                    pks.add(o.getPkValue());
                }
            }
            return delete(entityId, pks.toArray());
        }
        Map<Object, DynamicObject> rows = DATA.get(entityId);
        if (rows == null) {
            return 0;
        }
        int before = rows.size();
        rows.values().removeIf(o -> Filters.test(filters, o));
        return before - rows.size();
    }

    /** Deletes the objects with these pks; returns how many. */
    public static synchronized int delete(String entityId, Object[] pks) {
        ensure();
        if (SqlBridge.bridged(meta.get(entityId))) {
            int n = 0;
            for (Object pk : pks == null ? new Object[0] : pks) {
                if (SqlBridge.read(entityId, meta.get(entityId), pk) != null) {
                    SqlBridge.delete(meta.get(entityId), pk);
                    n++;
                }
            }
            return n;
        }
        Map<Object, DynamicObject> rows = DATA.get(entityId);
        int n = 0;
        if (rows != null && pks != null) {
            for (Object pk : pks) {
                if (rows.remove(Values.key(pk)) != null) {
                    n++;
                }
            }
        }
        return n;
    }

    private static void prepare(DynamicObject obj, Date now) {
        if (Values.emptyPk(obj.getPkValue())) {
            Object pk = obj.getPkValue() instanceof String ? (Object) String.valueOf(newId()) : (Object) newId();
            obj.setPkValue(pk);
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties().toArray(new IDataEntityProperty[0])) {
            if (p instanceof DateTimeProp && ((DateTimeProp) p).getStandinFill() != null) {
                if ("modify".equals(((DateTimeProp) p).getStandinFill()) || obj.getRawValue(p.getName()) == null) {
                    obj.set(p.getName(), now);
                }
            }
        }
        for (Map.Entry<String, Object> e : new ArrayList<>(obj.standinValues().entrySet())) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.containsProperty("seq") && row.getInt("seq") == 0 && !(e.getValue() instanceof MulBasedataDynamicObjectCollection)) {
                        row.set("seq", seq);
                    }
                    seq++;
                    prepare(row, now);
                }
            }
        }
    }

    /** A deep copy; forStore keeps declared references as their pk. */
    public static DynamicObject copy(DynamicObject src, boolean forStore) {
        DynamicObjectType type = src.getDataEntityType();
        DynamicObject c = new DynamicObject(type);
        c.standinValues().clear();
        for (Map.Entry<String, Object> e : src.standinValues().entrySet()) {
            Object v = e.getValue();
            DynamicProperty p = type.getProperty(e.getKey());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection nc = rows instanceof MulBasedataDynamicObjectCollection || p instanceof MulBasedataProp
                    ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), c)
                    : new DynamicObjectCollection(rows.getDynamicObjectType(), c);
                for (DynamicObject row : rows) {
                    nc.add(copy(row, forStore));
                }
                v = nc;
            } else if (v instanceof DynamicObject) {
                v = forStore && p instanceof BasedataProp ? Values.pkOf(v) : copy((DynamicObject) v, forStore);
            } else if (v instanceof ILocaleString) {
                LocaleString text = v instanceof kd.bos.dataentity.entity.OrmLocaleValue
                    ? new kd.bos.dataentity.entity.OrmLocaleValue() : new LocaleString();
                text.putAll((ILocaleString) v);
                v = text;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            c.standinValues().put(e.getKey(), v);
        }
        c.getDataEntityState().setFromDatabase(true);
        if (forStore) {
            c.standinStored();
        }
        return c;
    }

    /** An object of the type from a JSON object (entries as arrays of objects, references as pks). */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            DynamicProperty p = type.getProperty(k);
            if (v instanceof JSONArray && p == null && !((JSONArray) v).isEmpty()
                && !(((JSONArray) v).get(0) instanceof JSONObject)) {
                o.set(k, new ArrayList<Object>((JSONArray) v));
            } else if (v instanceof JSONArray && (p == null || p instanceof DynamicCollectionProperty)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(k);
                JSONArray arr = (JSONArray) v;
                for (int i = 0; i < arr.size(); i++) {
                    Object item = arr.get(i);
                    if (item instanceof JSONObject) {
                        rows.add(fromJson(rows.getDynamicObjectType(), (JSONObject) item));
                    } else {
                        DynamicObject row = rows.addNew();
                        row.set("fbasedataid", item);
                    }
                }
            } else if (v instanceof JSONObject && p instanceof DynamicComplexProperty) {
                o.set(k, ((JSONObject) v).get("id"));
            } else if (v instanceof JSONObject) {
                Map<String, String> texts = new TreeMap<>();
                for (Map.Entry<String, Object> t : ((JSONObject) v).entrySet()) {
                    texts.put(t.getKey(), String.valueOf(t.getValue()));
                }
                o.set(k, LocaleString.fromMap(texts));
            } else {
                o.set(k, v);
            }
        }
        return o;
    }

    /** The text of every <dir>/<name>.json on the class path, by name (a later root wins on a clash). */
    private static Map<String, String> resources(String dir) {
        Map<String, String> out = new TreeMap<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = Store.class.getClassLoader();
            }
            Enumeration<URL> roots = cl.getResources(dir);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] files = new File(root.toURI()).listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.getName().endsWith(".json")) {
                                out.put(f.getName().substring(0, f.getName().length() - 5),
                                    new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                            }
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry je = entries.nextElement();
                        String n = je.getName();
                        if (n.startsWith(dir + "/") && n.endsWith(".json") && n.indexOf('/', dir.length() + 1) < 0) {
                            try (InputStream in = jar.getInputStream(je)) {
                                out.put(n.substring(dir.length() + 1, n.length() - 5), read(in));
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("stand-in store: cannot read " + dir + "/ from the class path", e);
        }
        return out;
    }

    private static String read(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
