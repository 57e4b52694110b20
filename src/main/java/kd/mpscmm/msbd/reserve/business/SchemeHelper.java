/*
 * Holds a static helper for reserve schemes that returns a collection's rows re-ordered by a
 * numeric field.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 预留方案工具
 */
public class SchemeHelper {

    private SchemeHelper() {
    }

    /** 按字段升序排列的集合（新集合，空值在前） */
    public static DynamicObjectCollection sortCollectionByField(DynamicObjectCollection col, String field) {
        // Copies the row references into a list so that sorting leaves the input collection's
        // order unchanged.
        List<DynamicObject> rows = new ArrayList<>(col);
        // List.sort is stable, so rows with equal values keep their original relative order.
        rows.sort(Comparator.comparingLong(row -> row.getLong(field)));
        DynamicObjectCollection sorted = new DynamicObjectCollection(col.getDynamicObjectType(), null);
        sorted.addAll(rows);
        return sorted;
    }
}
