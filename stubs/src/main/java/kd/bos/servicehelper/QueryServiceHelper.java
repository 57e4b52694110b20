// Stand-in for the host platform: flat queries over standin.Store (references as pks, one row per selected entry row).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Queries;
import standin.Store;

/**
 * Every query here reads the in-memory store. The algoKey argument is ignored, whereas the
 * platform hands it to its data-set engine. queryDataSet builds a finished in-memory data set at
 * once, not a result read lazily from a database.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityId, String selectFields, QFilter[] filters) {
        return query(entityId, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityId, String selectFields, QFilter[] filters,
            String orderBy) {
        return query(entityId, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityId, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> fields = Queries.fields(entityId, selectFields);
        return Queries.collection(entityId, fields, Queries.rows(entityId, fields, filters, orderBy, top));
    }

    public static DynamicObjectCollection query(String algoKey, String entityId, String selectFields,
            QFilter[] filters, String orderBy) {
        return query(entityId, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityId, String selectFields,
            QFilter[] filters, String orderBy, int top) {
        return query(entityId, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityId, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityId, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityId, String selectFields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entityId, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityId, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> fields = Queries.fields(entityId, selectFields);
        List<Map<String, Object>> rows = Queries.rows(entityId, fields, filters, orderBy, top);
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i)[1];
        }
        List<Object[]> data = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            data.add(r.values().toArray());
        }
        // Columns of declared fields take the field's type (also when no row is found), others the first value's.
        kd.bos.algo.RowMeta inferred = new standin.MemDataSet(names, data).getRowMeta();
        kd.bos.algo.DataType[] types = new kd.bos.algo.DataType[names.length];
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityId);
        for (int i = 0; i < names.length; i++) {
            kd.bos.dataentity.metadata.IDataEntityProperty p = type.findProperty(fields.get(i)[0]);
            Class<?> c = p == null ? null : p.getPropertyType();
            types[i] = inferred.getDataType(i);
            if (c == java.math.BigDecimal.class) {
                types[i] = kd.bos.algo.DataType.BigDecimalType;
            } else if (c == String.class) {
                types[i] = kd.bos.algo.DataType.StringType;
            } else if (c == Long.class) {
                types[i] = kd.bos.algo.DataType.LongType;
            } else if (c == Integer.class) {
                types[i] = kd.bos.algo.DataType.IntegerType;
            } else if (c == Boolean.class) {
                types[i] = kd.bos.algo.DataType.BooleanType;
            }
        }
        return new standin.MemDataSet(new kd.bos.algo.RowMeta(names, types), data);
    }

    public static boolean exists(String entityId, QFilter[] filters) {
        return !Queries.rows(entityId, Queries.fields(entityId, "id"), filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityId, Object pk) {
        return Store.reference(entityId, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entityId, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (Map<String, Object> r : Queries.rows(entityId, Queries.fields(entityId, "id"), filters, orderBy, top)) {
            if (!pks.contains(r.get("id"))) {
                pks.add(r.get("id"));
            }
        }
        return pks;
    }
}
