// Stand-in for the host platform: opens an AlgoX job session; the job runs in this process over in-memory rows.
package kd.bos.algox;

public final class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
