// Stand-in for the host platform: a registered plug-in entry (class name, enabled, description, type 0 = Java).
package kd.bos.entity.botp;

public class CRPlugin {
    private String className;
    private boolean enabled;
    private String description;
    private int type;

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
}
