package kd.mpscmm.msbd.algox.business.function.output;

import java.util.List;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 将 AlgoX 结果行按插入语句写入数据库，行的列顺序即 rowMeta 顺序
 */
public class InspectCustomizedOutput implements Output {

    private final RowMeta rowMeta;

    private final String insertSql;

    private final String routeKey;

    /**
     * rowMeta must list the columns in the order of the insert placeholders, and routeKey names
     * the database route.
     */
    public InspectCustomizedOutput(RowMeta rowMeta, String insertSql, String routeKey) {
        this.rowMeta = rowMeta;
        this.insertSql = insertSql;
        this.routeKey = routeKey;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * Written in a transaction of its own; a failed batch is rolled back and passed on to the job.
     */
    @Override
    public void write(List<Object[]> rows) {
        // An empty batch opens no transaction and writes nothing.
        if (rows.isEmpty()) {
            return;
        }
        // Each batch commits on its own, so batches already written stay in place when a later one
        // fails.
        TXHandle tx = TX.requiresNew(InspectCustomizedOutput.class.getName());
        try {
            DB.executeBatch(DBRoute.of(routeKey), insertSql, rows);
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }
}
