// Stand-in for the host platform: what a bill's field tree holds (the type, pk field, only stored fields).
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType entityType;
    private boolean includePKField = true;
    private boolean onlyPhysicsField;

    public BillTreeBuildParameter(MainEntityType entityType, Object entityKeys, IDataEntityProperty matchedProperty) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() { return entityType; }
    public boolean isIncludePKField() { return includePKField; }
    public void setIncludePKField(boolean includePKField) { this.includePKField = includePKField; }
    public void setOnlyPhysicsField(boolean onlyPhysicsField) { this.onlyPhysicsField = onlyPhysicsField; }
}
