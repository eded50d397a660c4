// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.operate;

/** The entity and operation an operation task runs for. */
public class OperationContext {
    private final String entityTypeId;
    private final String operationKey;

    /** Host side: made by the operation service. */
    public OperationContext(String entityTypeId, String operationKey) {
        this.entityTypeId = entityTypeId;
        this.operationKey = operationKey;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
