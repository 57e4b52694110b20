// Stand-in for the host platform: a query time limit in force until closed (the in-memory database ignores it).
package kd.bos.xdb;

public class QueryTimeout implements AutoCloseable {
    private final int seconds;

    public QueryTimeout(int seconds) {
        this.seconds = seconds;
    }

    @Override
    public void close() {
    }
}
