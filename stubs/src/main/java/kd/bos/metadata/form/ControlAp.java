// Stand-in for the host platform: a control of design-time form metadata.
package kd.bos.metadata.form;

public class ControlAp<T> {
    private String key;
    private boolean hidden;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
