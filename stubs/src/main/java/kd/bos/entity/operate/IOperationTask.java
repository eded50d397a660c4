// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** A task bound to an operation in the entity's metadata ("tasks"); it runs after the operation. */
public interface IOperationTask {
    void execute(OperationContext context, DynamicObject[] dataEntities, OperationResult operationResult);
}
