/*
 * Entry point the host's service dispatcher uses for this module: it maps a service interface name
 * to the module's implementation and hands out one shared, stateless instance per service.
 */
package kd.hr.impt.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.exception.KDBizException;
import kd.hr.impt.mservice.ImportServiceImpl;
import kd.hr.impt.mservice.TemplateService;

/**
 * 导入服务工厂
 */
public class ServiceFactory {

    private static final Map<String, Supplier<Object>> SERVICE_MAP = new HashMap<>(4);

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>(4);

    static {
        SERVICE_MAP.put("ITemplateService", TemplateService::new);
        SERVICE_MAP.put("IImportService", ImportServiceImpl::new);
    }

    private ServiceFactory() {
    }

    public static Object getService(String name) {
        Supplier<Object> supplier = SERVICE_MAP.get(name);
        if (supplier == null) {
            throw new KDBizException("Unknown service of kd.hr.impt: " + name);
        }
        return SERVICES.computeIfAbsent(name, key -> supplier.get());
    }
}
