// Stand-in for the host platform: rows with named columns, read once through the cursor (copy() to read again);
// expressions in filter/select/addField/join are evaluated by the stand-in's small evaluator.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();
    boolean isEmpty();
    @Override
    void close();
    DataSet copy();
    DataSet filter(String expression);
    DataSet filter(FilterFunction function);
    DataSet where(String expression);
    DataSet select(String... fields);
    DataSet orderBy(String[] fields);
    DataSet union(DataSet other);
    DataSet union(DataSet... others);
    DataSet distinct();
    DataSet top(int n);
    DataSet addField(String expression, String alias);
    DataSet addFields(String[] expressions, String[] aliases);
    DataSet updateField(String field, String expression);
    DataSet updateFields(String[] fields, String[] expressions);
    DataSet addNullField(String... fields);
    int count(String field, boolean distinct);
    JoinDataSet join(DataSet right);
    JoinDataSet join(DataSet right, JoinType type);
    JoinDataSet leftJoin(DataSet right);
    GroupbyDataSet groupBy();
    GroupbyDataSet groupBy(String[] fields);
}
