// Stand-in for the host platform: which source and target entries a conversion rule links.
package kd.bos.entity.botp;

public class LinkEntityPolicy {
    private String sourceEntryKey;
    private String sourceSubEntryKey;
    private String targetEntryKey;
    private String targetSubEntryKey;

    public LinkEntityPolicy(String sourceEntryKey, String sourceSubEntryKey, String targetEntryKey,
            String targetSubEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
        this.sourceSubEntryKey = sourceSubEntryKey;
        this.targetEntryKey = targetEntryKey;
        this.targetSubEntryKey = targetSubEntryKey;
    }

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    public String getSourceSubEntryKey() {
        return sourceSubEntryKey;
    }

    public String getTargetEntryKey() {
        return targetEntryKey;
    }

    public String getTargetSubEntryKey() {
        return targetSubEntryKey;
    }
}
