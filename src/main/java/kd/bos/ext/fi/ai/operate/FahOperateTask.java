/*
 * Runs one entity operation under the caller's request context and keeps the progress entry of its
 * tag in the distributed cache up to date. A call first writes the entry with progress 0, then
 * builds the operate option from the JSON variables and runs the operation. On success the result
 * goes to FahOperateUtil; on a runtime failure the entry is rewritten as finished with the
 * message. A runtime failure is returned as a failed result rather than thrown.
 */
package kd.bos.ext.fi.ai.operate;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 事件和分类账相关操作的执行任务: runs the entity operation of the voucher buttons (create events and
 * ledgers, preview, delete vouchers) on the selected bills, on whatever thread calls it, and keeps its
 * progress in the GenerateVoucherTaskProcess cache under the progress tag, where FahOperateUtil and
 * the tip form read it: operateKey, entityId and currProgress when it starts; operationResult (see
 * FahOperateUtil.checkAndCacheOperationResult), or error, when it ends.
 */
public class FahOperateTask implements Callable<OperationResult> {
    private static final Log logger = LogFactory.getLog(FahOperateTask.class);

    private final RequestContext requestContext;
    private final Set<Long> billIds;
    private final String entityId;
    private final String progressTag;
    private final String operateKey;
    private final String optionJson;
    private final String requestId;

    /** The class of the operate that started the task, for the log. */
    String operateClassName;

    /**
     * @param background not used here: the caller chooses the thread the task runs on
     */
    public FahOperateTask(RequestContext requestContext, Set<Long> billIds, String entityId, String progressTag,
                          String operateKey, String optionJson, boolean background, String requestId) {
        this.requestContext = requestContext;
        this.billIds = billIds;
        this.entityId = entityId;
        this.progressTag = progressTag;
        this.operateKey = operateKey;
        this.optionJson = optionJson;
        this.requestId = requestId;
    }

    @Override
    public OperationResult call() {
        // Set before anything else, so the cache lookup and the operation run in the caller's
        // context.
        RequestContext.set(requestContext);
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        // The same map is reused on failure, so the error entry still holds operateKey and
        // entityId.
        Map<String, Object> progress = new HashMap<>(8);
        progress.put("operateKey", operateKey);
        progress.put("entityId", entityId);
        progress.put(PreviewVoucherOp.CURRTASKKEY, 0);
        cache.put(progressTag, SerializationUtils.toJsonString(progress));

        OperateOption option = OperateOption.create();
        // Each variable value is turned into its text and a null stays null; a null or empty
        // optionJson adds nothing.
        Map<?, ?> variables = FahSerializeHelper.fromJsonString(optionJson, Map.class);
        if (variables != null) {
            variables.forEach((k, v) -> option.setVariableValue(String.valueOf(k), v == null ? null : String.valueOf(v)));
        }
        // These two are set after the JSON variables, so they always win over variables of the
        // same name.
        option.setVariableValue("GenerateProcessKey", progressTag);
        option.setVariableValue("requestId", requestId);
        logger.info("FahOperateTask {} of {}: {} on {} {}", requestId, operateClassName, operateKey, entityId, billIds);
        try {
            OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityId, billIds.toArray(), option);
            FahOperateUtil.checkAndCacheOperationResult(progressTag, result);
            return result;
        } catch (RuntimeException e) {
            logger.error("FahOperateTask_error", e);
            // Progress jumps to 100 so that the entry reads as finished, together with the
            // message.
            progress.put(PreviewVoucherOp.CURRTASKKEY, 100);
            // The build and delete pages read "error", the preview page "currProgress_error".
            progress.put("error", e.getMessage());
            progress.put(PreviewVoucherOp.CURRTASKKEY + "_error", e.getMessage());
            cache.put(progressTag, SerializationUtils.toJsonString(progress));
            // The returned result carries only the failure flag and the message.
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
    }
}
