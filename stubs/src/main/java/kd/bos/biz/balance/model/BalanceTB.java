// Stand-in for the host platform: a balance table of the balance framework (entity number, DB route, key columns).
package kd.bos.biz.balance.model;

import java.util.List;

import kd.bos.db.DBRoute;

public class BalanceTB {
    private final String name;
    private final List<String> keyCols;

    public BalanceTB(String name, List<String> keyCols) {
        this.name = name;
        this.keyCols = keyCols;
    }

    public String getName() { return name; }

    public DBRoute getDbRoute() { return DBRoute.of(kd.bos.entity.EntityMetadataCache.getDataEntityType(name).getDBRouteKey()); }

    public List<String> getKeyCols() { return keyCols; }
}
