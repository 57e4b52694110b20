// Stand-in for the host platform: calls an app's micro-service: the app's kd.<cloud>.<app>.servicehelper.ServiceFactory
// gives the service object by name (static getService(String)), whose public method of that name and argument count
// is invoked with the arguments as given (no serialising).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Unlike the platform, which routes the call through its service dispatch, the stub calls the
 * app's service in the same process by reflection. It takes the first public method whose name,
 * argument count and non-null argument types fit. An unchecked exception thrown by that method
 * reaches the caller unwrapped.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        Object[] args = paras == null ? new Object[0] : paras;
        String factoryName = "kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory";
        try {
            Object service = Class.forName(factoryName).getMethod("getService", String.class).invoke(null, serviceName);
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length
                        && accepts(method.getParameterTypes(), args)) {
                    return method.invoke(service, args);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + "/" + args.length + " on " + serviceName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + cloudId + "/" + appId + "/" + serviceName + ": " + e, e);
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        return type == double.class ? Double.class : Object.class;
    }
}
