// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.permission.api;

import java.util.List;

/** The orgs in which a user holds a permission: all of them, or those listed. */
public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    /** Host side: made by PermissionServiceHelper. */
    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
