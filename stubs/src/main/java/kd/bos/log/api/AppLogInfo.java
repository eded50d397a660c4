// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.log.api;

import java.io.Serializable;

/** One entry of the operation log: the entity, the operation, the org and the text. */
public class AppLogInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String bizObjID;
    private final String opName;
    private final Long orgID;
    private final String opDescription;

    /** Host side: an entry of an operation's log (EntityOperateService.buildLogInfo makes these). */
    public AppLogInfo(String bizObjID, String opName, Long orgID, String opDescription) {
        this.bizObjID = bizObjID;
        this.opName = opName;
        this.orgID = orgID;
        this.opDescription = opDescription;
    }

    @Override
    public String toString() {
        return bizObjID + " " + opName + " org " + orgID + ": " + opDescription;
    }
}
