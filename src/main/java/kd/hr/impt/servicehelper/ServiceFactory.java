/*
 * Entry point the host's service dispatcher uses for this module: it maps a service interface name
 * to the module's implementation and hands out one shared, stateless instance per service.
 */
package kd.hr.impt.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.hr.impt.mservice.ImportServiceImpl;
import kd.hr.impt.mservice.TemplateService;

/**
 * 导入服务工厂
 */
public class ServiceFactory {

    private static final Map<String, Object> SERVICES = new HashMap<>(4);

    static {
        SERVICES.put("ITemplateService", new TemplateService());
        SERVICES.put("IImportService", new ImportServiceImpl());
    }

    private ServiceFactory() {
    }

    public static Object getService(String name) {
        Object service = SERVICES.get(name);
        if (service == null) {
            throw new KDBizException("Unknown service of kd.hr.impt: " + name);
        }
        return service;
    }
}
