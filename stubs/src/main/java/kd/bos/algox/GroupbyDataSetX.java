// Stand-in for the host platform: an AlgoX step grouped by fields, waiting for its reduce function.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;

public class GroupbyDataSetX {
    private final DataSetX source;
    private final String[] fields;

    GroupbyDataSetX(DataSetX source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    /** Calls the function once per group (in order of first appearance) with that group's rows. */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return new DataSetX(source.session(), function::getResultRowMeta, () -> {
            List<RowX> rows = source.rows();
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            if (fields.length == 0) {
                groups.put(new ArrayList<>(), rows);
            } else {
                RowMeta meta = source.getRowMeta();
                for (RowX row : rows) {
                    List<Object> key = new ArrayList<>(fields.length);
                    for (String field : fields) {
                        key.add(row.get(meta.getFieldIndex(field)));
                    }
                    groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
                }
            }
            List<RowX> result = new ArrayList<>();
            for (List<RowX> group : groups.values()) {
                function.reduce(group, result::add);
            }
            return result;
        });
    }
}
