// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.service;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The host's own services by interface. None does any work here: each call is recorded as
 * "Interface.method[arguments]" and answers null (the methods called here return nothing).
 */
public class ServiceFactory {
    private static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    public static <T> T getService(Class<T> serviceInterface) {
        Object service = Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[]{serviceInterface},
                (proxy, method, args) -> {
                    CALLS.add(serviceInterface.getSimpleName() + "." + method.getName()
                            + (args == null ? "[]" : Arrays.deepToString(args)));
                    return null;
                });
        return serviceInterface.cast(service);
    }

    /** Host side: the calls made so far. */
    public static List<String> getCalls() {
        return CALLS;
    }
}
