// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.resource.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    /** The account id of the current request. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
