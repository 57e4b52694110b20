// Stand-in for the host platform: one dimension of a flexible (auxiliary) field.
package kd.bos.entity.flex;

/**
 * Plain mutable holder: each setter stores its argument unchecked and each getter returns it as
 * stored.
 */
public class FlexProperty {
    private String flexField;
    private String number;
    private String name;
    private String gLName;
    private String valueType;

    public String getFlexField() {
        return flexField;
    }

    public void setFlexField(String flexField) {
        this.flexField = flexField;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGLName() {
        return gLName;
    }

    public void setGLName(String gLName) {
        this.gLName = gLName;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }
}
