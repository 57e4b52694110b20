// Stand-in for the host platform: the type behind a flexible (auxiliary) field.
package kd.bos.entity;

public class FlexEntityType extends BasedataEntityType {
    private final java.util.List<kd.bos.entity.flex.FlexProperty> flexProperties = new java.util.ArrayList<>();

    public java.util.List<kd.bos.entity.flex.FlexProperty> getFlexProperties() {
        return flexProperties;
    }

    public FlexEntityType() {
    }

    public FlexEntityType(String name) {
        super(name);
    }
}
