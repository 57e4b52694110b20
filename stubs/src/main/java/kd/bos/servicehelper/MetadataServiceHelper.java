// Stand-in for the host platform: entity types by id (see EntityMetadataCache).
package kd.bos.servicehelper;

import java.util.Collection;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityId) {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public static MainEntityType getSubDataEntityType(String entityId, Collection<String> properties) {
        return EntityMetadataCache.getSubDataEntityType(entityId, properties);
    }
}
