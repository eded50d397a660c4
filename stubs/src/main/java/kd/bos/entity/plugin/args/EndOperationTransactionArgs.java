// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The end of an operation's transaction: the operation and the bills it ran on. */
public class EndOperationTransactionArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    /** Host side: made by the operation service. */
    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
