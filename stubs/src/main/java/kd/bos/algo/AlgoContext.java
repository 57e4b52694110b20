// Stand-in for the host platform: a scope for data sets; closing it closes nothing more (rows are in memory).
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
