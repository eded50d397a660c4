// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.service.operation.EntityOperateService;

/**
 * Runs an entity's operation through the host's pipeline (see EntityOperateService): the service
 * class that the operation's metadata names under "service", or EntityOperateService. An exception
 * thrown in the pipeline goes on to the caller.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        EntityOperateService service = service(operationKey, entityNumber, dataEntities, option);
        try {
            return service.excute(dataEntities);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.operationFailed, e.getMessage());
        }
    }

    /** Runs the operation on the stored bills of those ids; ids not in the store are left out. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
            OperateOption option) {
        EntityOperateService service = service(operationKey, entityNumber, null, option);
        try {
            return service.excute(ids);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.operationFailed, e.getMessage());
        }
    }

    private static EntityOperateService service(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> operation = EntityMetadataCache.getDataEntityOperate(entityNumber, operationKey);
        if (operation == null) {
            throw new KDBizException("Entity " + entityNumber + " has no operation " + operationKey);
        }
        Object serviceClass = operation.get("service");
        EntityOperateService service;
        try {
            service = serviceClass == null ? new EntityOperateService()
                    : (EntityOperateService) Class.forName(serviceClass.toString()).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make the service " + serviceClass + " of " + entityNumber + "."
                    + operationKey, e);
        }
        service.setOption(option);
        service.initialize(type, operationKey, dataEntities);
        return service;
    }
}
