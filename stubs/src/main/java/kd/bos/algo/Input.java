// Stand-in for the host platform: where the rows of a data job come from.
package kd.bos.algo;

public interface Input {
    /** The rows, read afresh on every call. */
    DataSet createDataSet();
}
