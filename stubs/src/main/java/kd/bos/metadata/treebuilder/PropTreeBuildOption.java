// Stand-in for the host platform: what a property tree of an entity lists (entities, matched field kinds, pk,
// entry-key prefixes, referenced objects' fields).
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropTreeBuildOption {
    private Set<String> entityKeys;
    private final List<Class<?>> matchedClassTypes = new ArrayList<>();
    private IDataEntityProperty matchedProperty;
    private boolean includeEntryEntityAsKeyPrefix = true;
    private boolean includeParentEntity = true;
    private boolean includeChildEntity = true;
    private boolean includePKField;
    private boolean includeBDPropPK;
    private boolean includeBDRefProp;

    public PropTreeBuildOption() {
    }

    /** Only fields of the given kind (subclasses too), in the given entities (null: all). */
    public PropTreeBuildOption(Set<String> entityKeys, Class<?> matchedClassType) {
        this.entityKeys = entityKeys;
        matchedClassTypes.add(matchedClassType);
    }

    /** Only fields of the same kind as the given property, in the given entities (null: all). */
    public PropTreeBuildOption(Set<String> entityKeys, IDataEntityProperty matchedProperty) {
        this.entityKeys = entityKeys;
        this.matchedProperty = matchedProperty;
    }

    public void addMatchedClassTypes(Class<?> type) {
        matchedClassTypes.add(type);
    }

    /** Whether a field is listed under this option's kinds. */
    public boolean matches(IDataEntityProperty p) {
        if (matchedProperty != null) {
            return matchedProperty.getClass() == p.getClass();
        }
        if (matchedClassTypes.isEmpty()) {
            return true;
        }
        for (Class<?> c : matchedClassTypes) {
            if (c.isInstance(p)) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getEntityKeys() {
        return entityKeys;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean value) {
        this.includeEntryEntityAsKeyPrefix = value;
    }

    public void setIncludeParentEntity(boolean value) {
        this.includeParentEntity = value;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean value) {
        this.includeChildEntity = value;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean value) {
        this.includePKField = value;
    }

    public boolean isIncludeBDPropPK() {
        return includeBDPropPK;
    }

    public void setIncludeBDPropPK(boolean value) {
        this.includeBDPropPK = value;
    }

    public boolean isIncludeBDRefProp() {
        return includeBDRefProp;
    }

    public void setIncludeBDRefProp(boolean value) {
        this.includeBDRefProp = value;
    }
}
