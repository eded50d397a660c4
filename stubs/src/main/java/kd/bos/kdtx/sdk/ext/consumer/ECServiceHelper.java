// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.kdtx.sdk.ext.consumer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kdtx.common.CommonParam;

/**
 * The eventual-consistency queue: no consumer runs here, so each message is kept in the order it
 * was queued, as scene/bizKey -> cloud/app/service param.
 */
public class ECServiceHelper {
    private static final List<String> QUEUED = new ArrayList<>();

    public static void execute(String scene, String bizKey, String cloudId, String appId, String serviceName, CommonParam param) {
        QUEUED.add(scene + "/" + bizKey + " -> " + cloudId + "/" + appId + "/" + serviceName + " " + param);
    }

    /** Host side: the messages queued so far. */
    public static List<String> getQueued() {
        return QUEUED;
    }
}
