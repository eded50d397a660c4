// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Runs a service of a service app. The factory named is a class of the project with a static
 * getService(String serviceName) that gives the service object; the method of that object with
 * the name and number of arguments given is then called with the arguments. Every app runs in
 * this process, so nothing is serialized on the way.
 */
public class DispatchService {

    public Object invoke(String factoryName, String serviceName, String methodName, Object... args) {
        try {
            Object service = Class.forName(factoryName).getMethod("getService", String.class).invoke(null, serviceName);
            if (service == null) {
                throw new KDException(BosErrorCode.systemError, "no service " + serviceName + " in " + factoryName);
            }
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service, args);
                }
            }
            throw new KDException(BosErrorCode.systemError, "no method " + methodName + " of " + serviceName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(cause, BosErrorCode.systemError, String.valueOf(cause));
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.systemError, String.valueOf(e));
        }
    }
}
