// Stand-in for the platform: the platform's services, by type.
package kd.bos.service;

import java.util.Map;

import kd.bos.log.api.ILogService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> services = Map.of(ILogService.class, new ILogService() {
    });

    public static Object getService(Class<?> type) {
        return services.get(type);
    }
}
