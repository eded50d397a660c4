// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Calls to other apps' services reach no server here. Each call is recorded (its arguments as JSON, a data entity as entity#id), and answered with the
 * reply given for its cloud/app/service/method (a Function reply is applied to the arguments), or
 * with null where none is given.
 */
public class DispatchServiceHelper {
    private static final Map<String, Object> REPLIES = new HashMap<>();
    private static final List<String> CALLS = new ArrayList<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = key(cloudId, appId, serviceName, methodName);
        CALLS.add(key + show(params));
        // The platform sends the call to the named app's service, but here only a reply stored
        // with putReply comes back.
        Object reply = REPLIES.get(key);
        if (reply instanceof Function) {
            @SuppressWarnings("unchecked")
            Function<Object[], Object> function = (Function<Object[], Object>) reply;
            return function.apply(params);
        }
        return reply;
    }

    /** Host side: the reply that the named remote service gives. */
    public static void putReply(String cloudId, String appId, String serviceName, String methodName, Object reply) {
        REPLIES.put(key(cloudId, appId, serviceName, methodName), reply);
    }

    /** Host side: the calls made so far, each as cloud/app/service/method[arguments]. */
    public static List<String> getCalls() {
        return CALLS;
    }

    /** Host side: forgets the replies and the calls. */
    public static void reset() {
        REPLIES.clear();
        CALLS.clear();
    }

    private static String show(Object[] params) {
        Object[] shown = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            shown[i] = compact(params[i]);
        }
        try {
            return JSON.toJSONString(shown, (ValueFilter) (owner, name, value) -> compact(value),
                    SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
        } catch (RuntimeException e) {
            return Arrays.deepToString(params);
        }
    }

    /** A data entity is shown as entity#id. */
    private static Object compact(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject entity = (DynamicObject) value;
            return entity.getDataEntityType().getName() + "#" + entity.getPkValue();
        }
        return value;
    }

    private static String key(String cloudId, String appId, String serviceName, String methodName) {
        return cloudId + "/" + appId + "/" + serviceName + "/" + methodName;
    }
}
