// Stand-in for the host platform: the platform's service lookup, for the services the app asks it for.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.schedule.api.JobDispatcher;
import standin.Jobs;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(JobDispatcher.class, new Jobs());
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        Object service = SERVICES.get(serviceClass);
        if (service == null) {
            throw new IllegalArgumentException("no service " + serviceClass.getName());
        }
        return (T) service;
    }

    /** A served service by the simple name of its interface. */
    public static Object getService(String serviceName) {
        for (Map.Entry<Class<?>, Object> e : SERVICES.entrySet()) {
            if (e.getKey().getSimpleName().equals(serviceName)) {
                return e.getValue();
            }
        }
        throw new IllegalArgumentException("no service " + serviceName);
    }
}
