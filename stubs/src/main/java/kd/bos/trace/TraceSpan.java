// Stand-in for the host platform: a trace span; closing it ends the span (nothing is recorded here).
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
