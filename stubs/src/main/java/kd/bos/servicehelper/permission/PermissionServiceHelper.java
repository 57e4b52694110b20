// Stand-in for the host platform: permission checks and grants on the in-memory store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Admins are the {@code bos_user} objects whose {@code isadmin} is true. Granted permission items are objects
 * of {@code perm_useritem} ({@code user}, {@code entity}, {@code permitem}).
 */
public class PermissionServiceHelper {
    public static final String GRANTS = "perm_useritem";

    public static boolean isAdminUser(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user != null && user.getBoolean("isadmin");
    }

    /** The permission items granted to the user on the entity (its perm_useritem rows). */
    public static java.util.Set<String> getUserPermItems(long userId, String entityNum) {
        java.util.Set<String> items = new java.util.LinkedHashSet<>();
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNum);
        for (DynamicObject grant : BusinessDataServiceHelper.load(GRANTS, "permitem", filter.toArray())) {
            items.add(grant.getString("permitem"));
        }
        return items;
    }

    /**
     * Each row {oldEntity, oldItem, newEntity, newItem, ...}: whoever holds oldItem on oldEntity also gets newItem on
     * newEntity. Rows with fewer than four values carry nothing and are passed over.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, Object option) {
        if (rows == null) {
            return new PermResult(1, "no rows");
        }
        List<DynamicObject> added = new ArrayList<>();
        for (Object[] row : rows) {
            if (row == null || row.length < 4) {
                continue;
            }
            QFilter old = new QFilter("entity", "=", row[0]).and("permitem", "=", row[1]);
            for (DynamicObject grant : BusinessDataServiceHelper.load(GRANTS, "user,entity,permitem", old.toArray())) {
                Object user = grant.get("user");
                QFilter has = new QFilter("user", "=", user).and("entity", "=", row[2]).and("permitem", "=", row[3]);
                if (!QueryServiceHelper.exists(GRANTS, has.toArray())) {
                    DynamicObject n = BusinessDataServiceHelper.newDynamicObject(GRANTS);
                    n.set("user", user);
                    n.set("entity", row[2]);
                    n.set("permitem", row[3]);
                    added.add(n);
                }
            }
        }
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        return new PermResult(0, "");
    }
}
