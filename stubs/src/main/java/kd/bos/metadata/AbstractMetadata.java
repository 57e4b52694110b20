// Stand-in for the host platform: a piece of design-time metadata.
package kd.bos.metadata;

public abstract class AbstractMetadata {
    protected String id;
    protected String key;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
