// Stand-in for the host platform: a grouping being built: aggregates, then finish().
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);
    GroupbyDataSet count();
    GroupbyDataSet count(String alias);
    GroupbyDataSet max(String field);
    DataSet finish();
}
