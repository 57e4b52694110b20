// Stand-in for the host platform: a multi-select reference field; its rows hold the reference in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;
    private boolean mustInput;

    public MulBasedataProp() {
    }

    /** Builds the row type: "id" plus the reference "fbasedataid" to the given entity. */
    public MulBasedataProp(String name, String baseEntityId) {
        this.name = name;
        this.baseEntityId = baseEntityId;
        DynamicObjectType rowType = new kd.bos.entity.EntityType(name);
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setBaseEntityId(baseEntityId);
        rowType.addProperty(ref);
        this.itemType = rowType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getDispProp() {
        BasedataProp ref = new BasedataProp();
        ref.setBaseEntityId(baseEntityId);
        return ref.getDispProp();
    }

    /** The shown texts of the rows' references, joined with commas. */
    public String getDisplayValue(Object value) {
        if (!(value instanceof java.util.Collection)) {
            return null;
        }
        BasedataProp ref = new BasedataProp();
        ref.setBaseEntityId(baseEntityId);
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (Object row : (java.util.Collection<?>) value) {
            kd.bos.dataentity.entity.DynamicObject r = (kd.bos.dataentity.entity.DynamicObject) row;
            Object v = r.getRawValue("fbasedataid");
            texts.add(ref.getDisplayValue(v));
        }
        return String.join(",", texts);
    }
}
