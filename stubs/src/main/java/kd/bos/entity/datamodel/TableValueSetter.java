// Stand-in for the host platform: values of several new entry rows, by field (column) or by row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            addField(f);
        }
    }

    /** Adds a column; the values are that field's values of rows 0, 1, … */
    public void addField(String field, Object... values) {
        if (!columns.containsKey(field)) {
            fields.add(field);
            columns.put(field, new ArrayList<>());
        }
        columns.get(field).addAll(Arrays.asList(values));
    }

    /** Adds one row; the values follow the fields given to the constructor. */
    public void addRow(Object... values) {
        int row = getCount();
        for (int i = 0; i < fields.size(); i++) {
            set(fields.get(i), i < values.length ? values[i] : null, row);
        }
    }

    public void set(String field, Object value, int row) {
        addField(field);
        List<Object> col = columns.get(field);
        while (col.size() <= row) {
            col.add(null);
        }
        col.set(row, value);
    }

    public int getCount() {
        int n = 0;
        for (List<Object> col : columns.values()) {
            n = Math.max(n, col.size());
        }
        return n;
    }

    public List<String> getFields() { return fields; }

    public Object getValue(String field, int row) {
        List<Object> col = columns.get(field);
        return col == null || row >= col.size() ? null : col.get(row);
    }
}
