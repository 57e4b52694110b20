// Stand-in for the host platform: builds one client action (a method name and its properties).
package kd.bos.form.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public abstract class ActionBuilder {
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public abstract String getMethodName();

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Map<String, Object> getProperties() { return properties; }

    /** Sends the action to a control through the client proxy. */
    public void addAction(IClientViewProxy proxy, String controlKey) {
        proxy.invokeControlMethod(controlKey, getMethodName(), build());
    }

    /** The action as the client would get it: {"methodName": …, "args": properties}. */
    public Map<String, Object> build() {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("methodName", getMethodName());
        action.put("args", properties);
        return action;
    }
}
