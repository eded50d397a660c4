/*
 * Wraps DispatchServiceHelper.invokeBizService so that callers can tell a failing business call
 * from a service that could not be reached.
 */
package kd.bos.ext.servicehelper;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 跨应用服务调用
 */
public class BizDispatchServiceHelper {

    /** Error code of a call whose target service could not be reached. */
    public static final String SERVICE_NOT_FOUND = "404";

    /**
     * Calls another app's service. Business errors of the service reach the caller unchanged. When
     * checkService is set, any other failure of the call means the service could not be reached
     * and becomes a KDBizException with error code "404"; otherwise it is rethrown as it is.
     */
    public static Object invokeBizService(boolean checkService, String cloudId, String appId, String serviceName,
            String methodName, Object[] params) {
        try {
            return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
        } catch (KDBizException e) {
            // KDBizException is a RuntimeException, so this catch must come before the next one,
            // or business errors would be turned into 404 errors.
            throw e;
        } catch (RuntimeException e) {
            if (!checkService) {
                throw e;
            }
            String message = String.format("Service %s.%s of %s/%s is not available: %s", serviceName, methodName,
                    cloudId, appId, e.getMessage());
            // Only the original message text is kept, inside the error code's message.
            throw new KDBizException(new ErrorCode(SERVICE_NOT_FOUND, message));
        }
    }
}
