// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The links between bills that one bill was converted from another (push and pull). Answers from
 * the rows of the stand-in entity {@code host_billlink} in the job file's data, each one link:
 * {"source": "er_bill", "sourceid": 1, "target": "cas_paybill", "targetid": 2}.
 */
public class BFTrackerServiceHelper {
    private static final String LINKS = "host_billlink";

    /** Source entity to the ids of the bills those bills were made from; empty when none. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        try {
            EntityMetadataCache.getDataEntityType(LINKS);
        } catch (KDBizException e) {
            return result;
        }
        QFilter filter = new QFilter("target", "=", entityNumber).and(new QFilter("targetid", "in", Arrays.asList(billIds)));
        for (DynamicObject link : QueryServiceHelper.query(LINKS, "source,sourceid", new QFilter[]{filter})) {
            result.computeIfAbsent(link.getString("source"), k -> new HashSet<>()).add(link.getLong("sourceid"));
        }
        return result;
    }
}
