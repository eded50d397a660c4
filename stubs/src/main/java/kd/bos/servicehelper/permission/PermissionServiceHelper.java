// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Answers from the rows of the stand-in entity {@code host_permission} in the job file's data, each
 * a grant: {"user": 1, "app": "...", "entity": "...", "permitem": "...", "org": 100}, where org 0
 * grants the permission in every org. A user holds a permission only where a row grants it; with no
 * such rows, nowhere.
 */
public class PermissionServiceHelper {
    private static final String GRANTS = "host_permission";

    /** 1 when the user holds the permission item on the entity of the app in the org, else 0. */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNumber,
            String permItemId) {
        for (DynamicObject grant : grants(userId, appId, entityNumber, permItemId)) {
            long org = grant.getLong("org");
            if (org == 0L || org == orgId) {
                return 1;
            }
        }
        return 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : grants(userId, appId, entityNumber, permItemId)) {
            long org = grant.getLong("org");
            if (org == 0L) {
                all = true;
            } else if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    private static List<DynamicObject> grants(long userId, String appId, String entityNumber, String permItemId) {
        List<DynamicObject> result = new ArrayList<>();
        try {
            EntityMetadataCache.getDataEntityType(GRANTS);
        } catch (KDBizException e) {
            return result;
        }
        for (DynamicObject grant : QueryServiceHelper.query(GRANTS, "user,app,entity,permitem,org", null)) {
            if (grant.getLong("user") == userId && appId.equals(grant.getString("app"))
                    && entityNumber.equals(grant.getString("entity")) && permItemId.equals(grant.getString("permitem"))) {
                result.add(grant);
            }
        }
        return result;
    }
}
