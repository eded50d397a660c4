/*
 * Maps service names to constructors; the map is filled once in the static block and only read
 * afterwards.
 */
package kd.bos.ext.fi.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.ext.fi.ai.DapWriteBackServiceImpl;

/**
 * The services this extension offers to other apps through the dispatch service, by name.
 */
public class ServiceFactory {
    private static final Map<String, Supplier<Object>> SERVICES = new HashMap<>();

    static {
        // A constructor reference, so each getService call builds a new DapWriteBackServiceImpl.
        SERVICES.put("DapWriteBackService", DapWriteBackServiceImpl::new);
    }

    private ServiceFactory() {
    }

    /** A new instance of the named service, or null when there is no such service. */
    public static Object getService(String serviceName) {
        Supplier<Object> service = SERVICES.get(serviceName);
        // An unknown name gives null without creating anything.
        return service == null ? null : service.get();
    }
}
