/*
 * Holds one instance of each application service, built when the class loads, and hands it out by
 * class. Every caller of a service therefore shares the same instance.
 */
package kd.tdc.tlmg.bussiness.application;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentManageApplicationService;

/**
 * 应用服务工厂：each application service is created once and shared by its callers.
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = ImmutableMap.of(
            PortraitConfigApplicationService.class, new PortraitConfigApplicationService(),
            TalentManageApplicationService.class, new TalentManageApplicationService(),
            HRApplicationService.class, new HRApplicationService());

    /**
     * A class not in the map gives null, since ImmutableMap.get returns null for a missing key and
     * Class.cast passes null through.
     */
    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(SERVICES.get(serviceClass));
    }
}
