// Stand-in for the host platform: a reference value to be looked up (field, entity, main org, search key and
// value); equal items mean the same lookup.
package kd.bos.entity.datamodel;

import java.util.Objects;

import kd.bos.entity.BasedataEntityType;

public class BasedataItem {
    private final String name;
    private final String entityNumber;
    private final BasedataEntityType entityType;
    private final Object mainOrgId;
    private final String searchKey;
    private final Object searchValue;
    private String bizTag;

    public BasedataItem(String name, String entityNumber, BasedataEntityType entityType, Object mainOrgId,
            String searchKey, Object searchValue) {
        this.name = name;
        this.entityNumber = entityNumber;
        this.entityType = entityType;
        this.mainOrgId = mainOrgId;
        this.searchKey = searchKey;
        this.searchValue = searchValue;
    }

    public String getName() { return name; }
    public String getEntityNumber() { return entityNumber; }
    public BasedataEntityType getEntityType() { return entityType; }
    public Object getMainOrgId() { return mainOrgId; }
    public String getSearchKey() { return searchKey; }
    public Object getSearchValue() { return searchValue; }
    public void setBizTag(String bizTag) { this.bizTag = bizTag; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BasedataItem)) {
            return false;
        }
        BasedataItem b = (BasedataItem) o;
        return Objects.equals(name, b.name) && Objects.equals(entityNumber, b.entityNumber)
                && Objects.equals(mainOrgId, b.mainOrgId) && Objects.equals(searchKey, b.searchKey)
                && Objects.equals(searchValue, b.searchValue) && Objects.equals(bizTag, b.bizTag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, entityNumber, mainOrgId, searchKey, searchValue, bizTag);
    }
}
