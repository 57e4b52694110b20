// Stand-in for the host platform: ORM access to standin.Store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Queries;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** How many objects of the entity pass the filters. */
    public int count(String algoKey, String entityId, QFilter[] filters) {
        return Queries.rows(entityId, Queries.fields(entityId, "id"), filters, null, -1).size();
    }

    /** How many distinct values of the selected field pass the filters. */
    public int count(String algoKey, String entityId, String selectField, QFilter[] filters,
            kd.bos.orm.query.WithDistinctable distinct) {
        java.util.Set<Object> seen = new java.util.HashSet<>();
        for (java.util.Map<String, Object> r : Queries.rows(entityId, Queries.fields(entityId, selectField), filters,
            null, -1)) {
            seen.add(standin.Values.key(r.values().iterator().next()));
        }
        return seen.size();
    }

    public int count(String algoKey, String entityId, QFilter filter) {
        return count(algoKey, entityId, filter == null ? null : filter.toArray());
    }

    public DynamicObject newDynamicObject(String entityId) {
        return BusinessDataServiceHelper.newDynamicObject(entityId);
    }

    public DynamicObjectCollection query(String entityId, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityId, selectFields, filters);
    }

    public long genLongId(String entityId) {
        return standin.Store.newId();
    }
}
