// Stand-in for the host platform: a join being built: on(...) keys, select(...) columns, finish().
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);
    JoinDataSet hint(JoinHint hint);
    JoinDataSet select(String[] leftFields, String[] rightFields);
    JoinDataSet select(String[] fields);
    DataSet finish();
}
