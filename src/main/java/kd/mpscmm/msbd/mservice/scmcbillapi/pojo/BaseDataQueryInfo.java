/*
 * Collects the lookup values for one base data entity and search field, so they can be queried
 * together. Duplicates are merged by equals/hashCode.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.pojo;

import java.util.HashSet;
import java.util.Set;

/**
 * 基础资料批量查询信息：按（实体，查询字段）收集要查询的值。
 */
public class BaseDataQueryInfo {
    // 基础资料实体
    private String entityName;
    // 查询字段
    private String searchKey;
    // 查询值（去重，忽略空值）
    private final Set<Object> searchValueSet = new HashSet<>(16);

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /**
     * Nulls are dropped, and adding the same value twice leaves a single entry.
     */
    public void addSearchValue(Object value) {
        if (value != null) {
            searchValueSet.add(value);
        }
    }

    /**
     * Returns the live set, so changes made through it affect this object.
     */
    public Set<Object> getSearchValueSet() {
        return searchValueSet;
    }
}
