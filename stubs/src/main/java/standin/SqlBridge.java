// Stand-in for the host platform: keeps the objects of an entity whose metadata names a "table" in that table of
// the stand-in database (standin.Db), so the app's SQL and its ORM calls see the same rows. Header fields go to
// their "column" (default "f" + key), the pk to "pkColumn" (default "fid"); an entry with its own "table" keeps its
// rows there (pk "pkColumn", default "fentryid"; the header's pk in "parentColumn", default "fid"; "seqColumn",
// default "fseq"). A header field with a "tableGroup" g lives in the table "<table>_g" (same pk column), as the
// balance tables keep their lock quantities in "<table>_a". Booleans are written as '1'/'0', references as their pk,
// multi-language text as its text.
package standin;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public final class SqlBridge {
    private SqlBridge() {
    }

    /** Whether the entity's objects live in a table. */
    public static boolean bridged(JSONObject meta) {
        return meta != null && meta.getString("table") != null;
    }

    public static List<DynamicObject> readAll(String entityId, JSONObject meta) {
        return readRows(entityId, meta, null);
    }

    public static DynamicObject read(String entityId, JSONObject meta, Object pk) {
        List<DynamicObject> found = readRows(entityId, meta, pk);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<DynamicObject> readRows(String entityId, JSONObject meta, Object pk) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        String pkCol = meta.getString("pkColumn") != null ? meta.getString("pkColumn") : "fid";
        String sql = "select * from " + meta.getString("table") + (pk == null ? "" : " where " + pkCol + " = ?");
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> row : select(sql, pk == null ? new Object[0] : new Object[] {Values.key(pk)})) {
            DynamicObject o = new DynamicObject(type);
            o.setPkValue(row.get(pkCol.toLowerCase()));
            fill(o, meta.getJSONObject("fields"), row);
            for (String g : groups(meta)) {
                for (Map<String, Object> grow : select("select * from " + meta.getString("table") + "_" + g + " where "
                    + pkCol + " = ?", new Object[] {row.get(pkCol.toLowerCase())})) {
                    fill(o, meta.getJSONObject("fields"), grow);
                }
            }
            readEntries(o, meta.getJSONObject("entries"));
            o.getDataEntityState().setFromDatabase(true);
            o.standinStored();
            out.add(o);
        }
        return out;
    }

    private static void readEntries(DynamicObject parent, JSONObject entries) {
        if (entries == null) {
            return;
        }
        for (String key : entries.keySet()) {
            JSONObject e = entries.getJSONObject(key);
            if (e.getString("table") == null) {
                continue;
            }
            DynamicObjectCollection rows = parent.getDynamicObjectCollection(key);
            String seqCol = col(e, "seqColumn", "fseq");
            List<Map<String, Object>> found = select("select * from " + e.getString("table") + " where "
                + col(e, "parentColumn", "fid") + " = ? order by " + seqCol, new Object[] {Values.key(parent.getPkValue())});
            for (Map<String, Object> r : found) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.setPkValue(r.get(col(e, "pkColumn", "fentryid")));
                if (row.containsProperty("seq") && r.containsKey(seqCol)) {
                    row.set("seq", r.get(seqCol));
                }
                fill(row, e.getJSONObject("fields"), r);
                readEntries(row, e.getJSONObject("entries"));
                row.standinStored();
                rows.add(row);
            }
        }
    }

    private static void fill(DynamicObject o, JSONObject fields, Map<String, Object> row) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            String c = column(fields, key);
            if (row.containsKey(c)) {
                o.set(key, row.get(c));
            }
        }
    }

    /** Writes the object (header and entries with tables), replacing the rows it had. */
    public static void write(JSONObject meta, DynamicObject o) {
        String pkCol = meta.getString("pkColumn") != null ? meta.getString("pkColumn") : "fid";
        Object pk = Values.key(o.getPkValue());
        Map<String, Object> cols = columns(o, meta.getJSONObject("fields"));
        for (String g : groups(meta)) {
            Map<String, Object> gcols = new LinkedHashMap<>();
            for (String key : meta.getJSONObject("fields").keySet()) {
                if (g.equals(group(meta.getJSONObject("fields"), key)) && cols.containsKey(column(meta.getJSONObject("fields"), key))) {
                    gcols.put(column(meta.getJSONObject("fields"), key), cols.remove(column(meta.getJSONObject("fields"), key)));
                }
            }
            String gtable = meta.getString("table") + "_" + g;
            if (!select("select " + pkCol + " from " + gtable + " where " + pkCol + " = ?", new Object[] {pk}).isEmpty()) {
                if (!gcols.isEmpty()) {
                    List<Object> params = new ArrayList<>(gcols.values());
                    params.add(pk);
                    execute("update " + gtable + " set " + String.join(" = ?, ", gcols.keySet()) + " = ? where " + pkCol
                        + " = ?", params.toArray());
                }
            } else {
                gcols.put(pkCol, pk);
                insert(gtable, gcols);
            }
        }
        boolean exists = !select("select " + pkCol + " from " + meta.getString("table") + " where " + pkCol + " = ?",
            new Object[] {pk}).isEmpty();
        if (exists) {
            if (!cols.isEmpty()) {
                StringBuilder sql = new StringBuilder("update " + meta.getString("table") + " set ");
                sql.append(String.join(" = ?, ", cols.keySet())).append(" = ? where ").append(pkCol).append(" = ?");
                List<Object> params = new ArrayList<>(cols.values());
                params.add(pk);
                execute(sql.toString(), params.toArray());
            }
        } else {
            cols.put(pkCol, pk);
            insert(meta.getString("table"), cols);
        }
        writeEntries(o, meta.getJSONObject("entries"));
    }

    private static void writeEntries(DynamicObject parent, JSONObject entries) {
        if (entries == null) {
            return;
        }
        for (String key : entries.keySet()) {
            JSONObject e = entries.getJSONObject(key);
            if (e.getString("table") == null) {
                continue;
            }
            Object parentPk = Values.key(parent.getPkValue());
            for (Map<String, Object> old : select("select " + col(e, "pkColumn", "fentryid") + " from "
                + e.getString("table") + " where " + col(e, "parentColumn", "fid") + " = ?", new Object[] {parentPk})) {
                deleteEntryRows(e, old.values().iterator().next());
            }
            int seq = 1;
            for (DynamicObject row : parent.getDynamicObjectCollection(key)) {
                Map<String, Object> cols = columns(row, e.getJSONObject("fields"));
                cols.put(col(e, "pkColumn", "fentryid"), Values.key(row.getPkValue()));
                cols.put(col(e, "parentColumn", "fid"), parentPk);
                cols.put(col(e, "seqColumn", "fseq"), row.containsProperty("seq") ? row.getInt("seq") : seq);
                insert(e.getString("table"), cols);
                writeEntries(row, e.getJSONObject("entries"));
                seq++;
            }
        }
    }

    private static void deleteEntryRows(JSONObject entry, Object rowPk) {
        JSONObject subs = entry.getJSONObject("entries");
        if (subs != null) {
            for (String key : subs.keySet()) {
                JSONObject s = subs.getJSONObject(key);
                if (s.getString("table") != null) {
                    for (Map<String, Object> old : select("select " + col(s, "pkColumn", "fentryid") + " from "
                        + s.getString("table") + " where " + col(s, "parentColumn", "fid") + " = ?", new Object[] {rowPk})) {
                        deleteEntryRows(s, old.values().iterator().next());
                    }
                }
            }
        }
        execute("delete from " + entry.getString("table") + " where " + col(entry, "pkColumn", "fentryid") + " = ?",
            new Object[] {rowPk});
    }

    /** Deletes the object with that pk (header and entry rows). */
    public static void delete(JSONObject meta, Object pk) {
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject e = entries.getJSONObject(key);
                if (e.getString("table") != null) {
                    for (Map<String, Object> old : select("select " + col(e, "pkColumn", "fentryid") + " from "
                        + e.getString("table") + " where " + col(e, "parentColumn", "fid") + " = ?",
                        new Object[] {Values.key(pk)})) {
                        deleteEntryRows(e, old.values().iterator().next());
                    }
                }
            }
        }
        String pkCol = meta.getString("pkColumn") != null ? meta.getString("pkColumn") : "fid";
        for (String g : groups(meta)) {
            execute("delete from " + meta.getString("table") + "_" + g + " where " + pkCol + " = ?", new Object[] {Values.key(pk)});
        }
        execute("delete from " + meta.getString("table") + " where " + pkCol + " = ?", new Object[] {Values.key(pk)});
    }

    private static Map<String, Object> columns(DynamicObject o, JSONObject fields) {
        Map<String, Object> cols = new LinkedHashMap<>();
        if (fields != null) {
            for (String key : fields.keySet()) {
                Object spec = fields.get(key);
                if (spec instanceof JSONObject && "daterange".equals(((JSONObject) spec).getString("type"))) {
                    continue;
                }
                Object v = Values.plain(Values.pkOf(o.getRawValue(key)));
                if (v instanceof Boolean) {
                    v = (Boolean) v ? "1" : "0";
                } else if (v instanceof Date) {
                    v = new java.sql.Timestamp(((Date) v).getTime());
                }
                cols.put(column(fields, key), v);
            }
        }
        return cols;
    }

    /** The table groups of the header fields. */
    private static java.util.Set<String> groups(JSONObject meta) {
        java.util.Set<String> groups = new java.util.TreeSet<>();
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                if (group(fields, key) != null) {
                    groups.add(group(fields, key));
                }
            }
        }
        return groups;
    }

    private static String group(JSONObject fields, String key) {
        Object spec = fields.get(key);
        return spec instanceof JSONObject ? ((JSONObject) spec).getString("tableGroup") : null;
    }

    private static String column(JSONObject fields, String key) {
        Object spec = fields.get(key);
        String c = spec instanceof JSONObject ? ((JSONObject) spec).getString("column") : null;
        return (c != null ? c : "f" + key).toLowerCase();
    }

    private static String col(JSONObject e, String name, String dflt) {
        return (e.getString(name) != null ? e.getString(name) : dflt).toLowerCase();
    }

    private static void insert(String table, Map<String, Object> cols) {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            q.append(i == 0 ? "?" : ", ?");
        }
        execute("insert into " + table + " (" + String.join(", ", cols.keySet()) + ") values (" + q + ")",
            cols.values().toArray());
    }

    private static void execute(String sql, Object[] params) {
        try (PreparedStatement st = Db.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            st.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in store, table write failed: " + e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static List<Map<String, Object>> select(String sql, Object[] params) {
        Connection c = Db.connection();
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        // long text (CLOB) comes back as its text; texts are handed out as a JSON parse hands them
                        // to an import (code that serializes objects writes one instance once): each non-empty text
                        // its own instance (H2 shares equal ones), an empty one the one ""
                        v = v instanceof Clob ? rs.getString(i) : v;
                        v = v instanceof String ? (((String) v).isEmpty() ? "" : new String((String) v)) : v;
                        row.put(md.getColumnLabel(i).toLowerCase(), v);
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in store, table read failed: " + e.getMessage() + " [" + sql + "]", e);
        }
        return rows;
    }
}
