// Stand-in for the host platform: join options; nullAsZero makes a null key match 0 (and another null).
package kd.bos.algo;

public class JoinHint {
    private boolean nullAsZero;

    public boolean isNullAsZero() {
        return nullAsZero;
    }

    public void setNullAsZero(boolean nullAsZero) {
        this.nullAsZero = nullAsZero;
    }
}
