// Stand-in for the host platform: the idempotency of a distributed-transaction service call: its key (equal keys
// are the same call) and when the call started.
package kd.bos.kdtx.common.idemponent.properties;

public class IdempotentProperties {
    private final String idempotentKey;
    private final long startTime;

    public IdempotentProperties(String idempotentKey, long startTime) {
        this.idempotentKey = idempotentKey;
        this.startTime = startTime;
    }

    public String getIdempotentKey() {
        return idempotentKey;
    }

    public long getStartTime() {
        return startTime;
    }
}
