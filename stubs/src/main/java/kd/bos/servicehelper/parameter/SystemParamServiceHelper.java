// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Answers from the rows of the stand-in entity {@code host_appparam} in the job file's data, each
 * one app parameter: {"app": "...", "org": 100, "key": "...", "value": true}, where org 0 holds for
 * every org. The value is the row's value as stored (one type per job file, as the store infers
 * types from rows); a parameter with no row is null.
 */
public class SystemParamServiceHelper {
    private static final String PARAMS = "host_appparam";

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        try {
            EntityMetadataCache.getDataEntityType(PARAMS);
        } catch (KDBizException e) {
            return null;
        }
        Object forAllOrgs = null;
        long orgId = param.getOrgId() == null ? 0L : param.getOrgId();
        for (DynamicObject row : QueryServiceHelper.query(PARAMS, "app,org,key,value", null)) {
            if (!param.getAppId().equals(row.getString("app")) || !key.equals(row.getString("key"))) {
                continue;
            }
            if (row.getLong("org") == orgId) {
                return row.get("value");
            }
            if (row.getLong("org") == 0L) {
                forAllOrgs = row.get("value");
            }
        }
        return forAllOrgs;
    }
}
