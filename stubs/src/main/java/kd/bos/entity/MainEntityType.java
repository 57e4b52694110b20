// Stand-in for the host platform: the type of a whole business object (header with entries).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    /** A shared empty type. */
    public static final MainEntityType Empty = new MainEntityType("");

    protected String mainOrg;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public MainEntityType(String name, boolean longKey) {
        super(name, longKey);
    }

    /** The fields of the header and of every entry, by name (the header's win on a clash). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : entity.getFields().entrySet()) {
                all.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return all;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
