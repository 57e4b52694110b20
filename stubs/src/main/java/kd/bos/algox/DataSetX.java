// Stand-in for the host platform: one step of an AlgoX job (input, group-reduce, map); its rows are computed
// when the committed job writes an output, by running the app's functions over the rows of the step before.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DataSetX {
    private final JobSession session;
    private final Supplier<RowMeta> rowMeta;
    private final Supplier<List<RowX>> rows;

    DataSetX(JobSession session, Supplier<RowMeta> rowMeta, Supplier<List<RowX>> rows) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    static List<RowX> read(DataSet dataSet) {
        List<RowX> rows = new ArrayList<>();
        try (DataSet ds = dataSet) {
            int width = ds.getRowMeta().getFieldCount();
            for (Row row : ds) {
                Object[] values = new Object[width];
                for (int i = 0; i < width; i++) {
                    values[i] = row.get(i);
                }
                rows.add(new RowX(values));
            }
        }
        return rows;
    }

    List<RowX> rows() {
        return rows.get();
    }

    JobSession session() {
        return session;
    }

    public RowMeta getRowMeta() {
        return rowMeta.get();
    }

    /** Groups by these fields (none: all rows are one group). */
    public GroupbyDataSetX groupBy(String... fields) {
        return new GroupbyDataSetX(this, fields);
    }

    public DataSetX map(MapFunction function) {
        return new DataSetX(session, function::getResultRowMeta, () -> {
            List<RowX> result = new ArrayList<>();
            for (RowX row : rows()) {
                result.add(function.map(row));
            }
            return result;
        });
    }

    /** The rows of this step go to the output when the job runs. */
    public void output(Output output) {
        session.addOutput(this, output);
    }
}
