// Stand-in for the host platform: a flexible (auxiliary) reference field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private String basePropertyKey;

    /** The type of the flexible values (the referenced type). */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getFlexDataType() {
        return (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) getComplexType();
    }

    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    public void setBasePropertyKey(String basePropertyKey) {
        this.basePropertyKey = basePropertyKey;
    }
}
