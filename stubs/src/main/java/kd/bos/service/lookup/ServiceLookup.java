// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.service.lookup;

import kd.bos.service.DispatchService;

/**
 * Finds the service app that serves an app and the services it offers. Every app is served here
 * by itself, in this process.
 */
public class ServiceLookup {

    /** The service app of the app: the app itself. */
    public static String getServiceAppId(String appId) {
        return appId;
    }

    /** The dispatch service of the service app. */
    public static <T> T lookup(Class<T> type, String serviceAppId) {
        if (type != DispatchService.class) {
            throw new IllegalArgumentException("no " + type.getName() + " in " + serviceAppId);
        }
        return type.cast(new DispatchService());
    }
}
