// Stand-in for the host platform: balance queries for the negative check (the balance entity's rows that pass the
// filter, the given properties by name).
package kd.bos.bal.util;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalQuery {
    public static DataSet getBalData4NegativeCheck(String balance, QFilter filter, String[] cols) {
        return QueryServiceHelper.queryDataSet(BalQuery.class.getName(), balance, String.join(",", cols),
            filter == null ? null : filter.toArray(), null);
    }
}
