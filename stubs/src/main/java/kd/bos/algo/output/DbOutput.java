// Stand-in for the host platform: writes rows with an insert statement (columns in RowMeta order) on a route.
package kd.bos.algo.output;

import java.util.List;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DbOutput implements Output {
    private final String routeKey;
    private final String insertSql;
    private final RowMeta rowMeta;

    public DbOutput(String routeKey, String insertSql, RowMeta rowMeta) {
        this.routeKey = routeKey;
        this.insertSql = insertSql;
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public void write(List<Object[]> rows) {
        if (!rows.isEmpty()) {
            DB.executeBatch(DBRoute.of(routeKey), insertSql, rows);
        }
    }
}
