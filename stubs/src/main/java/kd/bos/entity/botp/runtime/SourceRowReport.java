// Stand-in for the host platform: a source row a push did not convert (its entry pk and the reason).
package kd.bos.entity.botp.runtime;

public class SourceRowReport {
    private final Object entryId;
    private final String failMessage;

    public SourceRowReport(Object entryId, String failMessage) {
        this.entryId = entryId;
        this.failMessage = failMessage;
    }

    public Object getEntryId() {
        return entryId;
    }

    public boolean isFullSuccess() {
        return failMessage == null;
    }

    @Override
    public String toString() {
        return "row " + entryId + ": " + failMessage;
    }
}
