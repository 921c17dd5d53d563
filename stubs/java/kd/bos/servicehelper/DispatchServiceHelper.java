/*
 * Plain stand-in of the host platform: calls a micro-service in the same process. The service comes
 * from the static getService(String) of the class "<factoryPrefix>.ServiceFactory"; the method is
 * the service's public one with the given name and number of arguments. The app id, which routes
 * the call on the host, is not needed here.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeService(String factoryPrefix, String appId, String serviceName, String methodName,
        Object... args) {
        try {
            Class<?> factory = Class.forName(factoryPrefix + ".ServiceFactory");
            Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
            if (service == null) {
                throw new IllegalArgumentException("No service " + serviceName + " in " + factory.getName());
            }
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(service, args);
                }
            }
            throw new IllegalArgumentException("No method " + methodName + " with " + args.length
                + " arguments on service " + serviceName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
