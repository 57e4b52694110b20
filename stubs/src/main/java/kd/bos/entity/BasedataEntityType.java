// Stand-in for the host platform: the type of a base-data object (number and name).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private String numberProperty = "number";
    private String nameProperty = "name";

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    private String forbidStatus = "enable";

    /** The field that says whether an object is enabled. */
    public String getForbidStatus() {
        return forbidStatus;
    }
}
