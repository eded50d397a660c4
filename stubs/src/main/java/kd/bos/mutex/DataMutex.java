// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locks on data objects, held in this process until released (whoever releases them). A lock is
 * one data object (dataObjId) of an entity (entityKey) in a group (groupId); each request is a map
 * with those keys (and dataObjNumber, operationKey, which do not change the lock).
 */
public class DataMutex implements Closeable {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Takes each lock; by dataObjId, true when taken, false when it was held already. */
    public Map<String, Boolean> batchRequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> request : requests) {
            result.put(String.valueOf(request.get("dataObjId")), HELD.add(key(request)));
        }
        return result;
    }

    /** Frees each lock; by dataObjId, true when it was held, false when it was not. */
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> request : requests) {
            result.put(String.valueOf(request.get("dataObjId")), HELD.remove(key(request)));
        }
        return result;
    }

    @Override
    public void close() throws IOException {
    }

    private static String key(Map<String, Object> request) {
        return request.get("groupId") + "/" + request.get("entityKey") + "/" + request.get("dataObjId");
    }
}
