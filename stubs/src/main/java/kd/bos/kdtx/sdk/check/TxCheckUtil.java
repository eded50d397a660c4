// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The distributed transactions still unfinished, from the rows of the stand-in entity
 * {@code host_dtx} in the job file's data, each an unfinished transaction: {"type": "transbookdate",
 * "info": "1001"} (its business type and one of its business infos). With no such rows, none.
 */
public class TxCheckUtil {
    private static final String UNFINISHED = "host_dtx";

    /** The infos among those given that belong to an unfinished transaction of the business type. */
    public static List<String> loadUnfinishedTx(String businessType, List<String> infos) {
        List<String> result = new ArrayList<>();
        try {
            EntityMetadataCache.getDataEntityType(UNFINISHED);
        } catch (KDBizException e) {
            return result;
        }
        for (DynamicObject tx : QueryServiceHelper.query(UNFINISHED, "type,info", null)) {
            String info = tx.getString("info");
            if (businessType.equals(tx.getString("type")) && infos.contains(info) && !result.contains(info)) {
                result.add(info);
            }
        }
        return result;
    }
}
