/*
 * Gives each thread its own lazily created context object that carries an entity id, a
 * string-to-string property mapping and a map of custom variables. Callers reach it only through
 * get(), since the private constructor blocks direct creation.
 */
package kd.mpscmm.msbd.common.context;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 线程级上下文
 */
@SdkDeprecated
public class CommonContext {
    private CommonContext(){

    }

    /**
     * Both maps are created on first access, so these getters never return null and callers can
     * add to the result directly.
     */
    public Map<String, Object> getCustVariable() {
        if (custVariable == null) {
            custVariable = new HashMap<>();
        }
        return custVariable;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Map<String, String> getProperytMapping() {
        if (properytMapping == null) {
            properytMapping = new HashMap<>();
        }
        return properytMapping;
    }

    private static ThreadLocal<CommonContext> current = new ThreadLocal<CommonContext>();

    private String entityId;

    private Map<String, String> properytMapping;

    private Map<String, Object> custVariable;

    /**
     * The first call on a thread creates and stores the context; later calls on that thread return
     * the same object, and nothing in this class removes it.
     */
    public static CommonContext get()
    {
        CommonContext commonContext = current.get();
        if (commonContext == null)
        {
            commonContext = new CommonContext();
            current.set(commonContext);
        }
        return commonContext;
    }
}
