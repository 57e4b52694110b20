// Stand-in for the host platform: an app function that turns each row into one result row.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class MapFunction {
    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
