/*
 * Plain stand-in of the host platform: the platform services by class, one instance each. A
 * class is made with its no-argument constructor; an interface IXxx by its implementation Xxx in
 * the same package.
 */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(SERVICES.computeIfAbsent(serviceClass, ServiceFactory::create));
    }

    private static Object create(Class<?> serviceClass) {
        try {
            Class<?> impl = serviceClass;
            if (serviceClass.isInterface()) {
                String name = serviceClass.getSimpleName();
                impl = Class.forName(serviceClass.getPackage().getName() + '.' + name.substring(1), true,
                    serviceClass.getClassLoader());
            }
            return impl.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + serviceClass.getName(), e);
        }
    }
}
