// Stand-in for the host platform: the object cache of one entity; the stand-in keeps no cache, so clearing it
// leaves nothing to do.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
    private final String entityId;

    public DataEntityCacheManager(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void removeByDt() {
    }

    public void removeByFilterDt() {
    }
}
