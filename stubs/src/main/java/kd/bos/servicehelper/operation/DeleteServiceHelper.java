// Stand-in for the host platform: deletes objects from standin.Store by filter (null: all) or by pk.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entityId, QFilter[] filters) {
        return Store.delete(entityId, filters);
    }

    public static int delete(kd.bos.dataentity.metadata.IDataEntityType type, Object[] pks) {
        return Store.delete(type.getName(), pks);
    }
}
