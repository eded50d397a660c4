/*
 * Runs and presents the voucher-building operations (preview, build, delete) started from a form
 * or list view. The entry method either opens the tip form at once, or, when the v1 system
 * parameter is on, runs an FahOperateTask inline or in a thread pool under a timeout. It then
 * reads the progress entry from the GenerateVoucherTaskProcess distributed cache to decide how to
 * show the result. The update and check helpers write that same cache entry, keyed by a progress
 * tag, so the result outlives the thread that produced it. Smaller helpers collect selected
 * primary keys, refresh views and show a modal summary of an OperationResult.
 */
package kd.bos.ext.fi.ai.operate;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.ext.fi.ai.v2.fah.SysParamConfig;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class FahOperateUtil {
    private static final Log logger = LogFactory.getLog(FahOperateUtil.class);
    /**
     * Name of the custom parameter that hands the progress tag to the tip form; its value is the
     * distributed cache key that holds the task's progress.
     */
    public final static String PROGRESS_TAG = "progress_tag_cache";
    /**
     * Distributed cache key that remembers, as "true" or "false", whether the custom result form
     * metadata exists.
     */
    public final static String CUSTOM_RESULT_VIEW_CACHE = "bos_formmeta_fah_operationresult_cache";


    /**
     * Picks the v1 path only when "fah.evt.operate.v1.enable" parses as true (default "false").
     * Both paths return false on every branch, so the caller always gets false.
     */
    static boolean invokeBuildXlaAndGlTipTask(AbstractOperate operate, Map<String, String> optionMap) {

        if (Boolean.parseBoolean(SysParamConfig.get("fah.evt.operate.v1.enable", "false"))) {
            return invokeBuildXlaAndGlTipTaskV1(operate, optionMap);
        }

        return invokeBuildXlaAndGlTipTaskV0(operate, optionMap);
    }

    private static boolean invokeBuildXlaAndGlTipTaskV1(AbstractOperate operate, Map<String, String> optionMap) {
        long start = System.currentTimeMillis();
        Set<Long> idSet = __getSelectedBillIds(operate);
        String entityId = operate.getEntityId();
        String pageId = operate.getView().getPageId();
        String opKey = operate.getOperateKey();

        // Unique per call: a generated id joined with operation key and page id, e.g.
        // "<id>-XLA-previewvoucher-<pageId>". The task writes its progress under this key and the
        // code below reads it back.
        String progressTag = DBServiceHelper.genStringId() + "-XLA-" + opKey + "-" + pageId;

        String optionStr = FahSerializeHelper.getInstance().toJSONString(optionMap);

        // The request id is passed to the task as a string and, on timeout, to the tip form.
        // Preview also receives it as a long to show its result.
        long requestId = DB.genLongId("t_fah_request_task");
        String requestIdStr = String.valueOf(requestId);

        FahOperateTask myTask = new FahOperateTask(RequestContext.get(), idSet, entityId, progressTag, opKey, optionStr, false, requestIdStr);
        myTask.operateClassName = operate.getClass().getName();

        try {
            OperationResult operationResult;
            long end1, timeout =0;

            // With the timeout switch on, the task runs in the pool and the caller waits at most
            // the configured milliseconds (default 3000). A TimeoutException then opens the tip
            // form. FutureTask.get does not cancel the task, so it keeps running in the pool.
            if (Boolean.parseBoolean(SysParamConfig.get("fah.evt.operate.v1.timeout.enable", "false"))) {
                FutureTask<OperationResult> futureTask = new FutureTask<OperationResult>(myTask);

                ThreadPools.executeOnce("fah_build_xla_gl_tip", futureTask);

                end1 = System.currentTimeMillis();

                timeout = Long.parseLong(SysParamConfig.get("fah.evt.operate.v1.timeout.milliseconds", "3000"));
                operationResult = futureTask.get(timeout, TimeUnit.MILLISECONDS);
            } else {
                // Inline mode: end1 is taken before call(), so end2 - end1 is the task's own run
                // time. In pool mode it covers only the wait.
                end1 = System.currentTimeMillis();
                operationResult = myTask.call();
            }

            long end2 = System.currentTimeMillis();

            DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);

            String currProgress = distributeCache.get(progressTag);
            IFormView currentView = operate.getView();

            // An empty progress entry means the task wrote nothing under the tag, so the plain
            // OperationResult is shown. DeleteVoucher also gets its own result display first.
            if (StringUtils.isEmpty(currProgress)) {
                if (operate instanceof DeleteVoucher) {
                    ((DeleteVoucher) operate).showResult(currentView, operationResult);
                }
                operate.getView().showOperationResult(operationResult);
            } else {
                // A non-empty entry is the JSON map written by the task, and each operation type
                // renders its result from it. Types other than these three add nothing here.
                Map<String, String> cacheDataMap = SerializationUtils.fromJsonString(currProgress, Map.class);
                if (operate instanceof PreviewVoucherOp) {
                    ((PreviewVoucherOp) operate).showResult(currentView, requestId, cacheDataMap);
                } else if (operate instanceof BuildVoucher) {
                    ((BuildVoucher) operate).showResult(currentView, cacheDataMap);
                } else if (operate instanceof DeleteVoucher) {
                    ((DeleteVoucher) operate).showResult(currentView, operationResult);
                }
            }

            long end3 = System.currentTimeMillis();
            // Logs timeout and wait or run time, then submit time (start to end1) and display time
            // (end2 to end3), all in milliseconds.
            logger.info("{}_cost, timeout/cost: {}/{}, executeOnce/showResult: {}/{}",
                    operate.getClass().getName(), timeout, (end2 - end1),
                    (end1 - start), (end3 - end2));
        } catch (TimeoutException e) {
            // On timeout, the tip form gets the progress tag and request id with executedTask set,
            // so it can follow the task that is still running.
            showXlaTipForm(operate, progressTag, requestIdStr, optionMap, true);
        } catch (Exception e) {
            logger.error("previewVoucher_error",e);
            operate.getView().showTipNotification(e.getMessage());
        }

        return false;
    }

    /**
     * Dispatches on the concrete operation type. Any other AbstractOperate throws a
     * RuntimeException, which also reaches the tip form and the v1 path.
     */
    static Set<Long> __getSelectedBillIds(AbstractOperate operate){

        Set<Long> selectedBillIds;
        if (operate instanceof PreviewVoucherOp) {
            selectedBillIds = ((PreviewVoucherOp) operate).getSelectedBillIds();
        } else if (operate instanceof BuildVoucher) {
            selectedBillIds = ((BuildVoucher) operate).getSelectedBillIds();
        } else if (operate instanceof DeleteVoucher) {
            selectedBillIds = ((DeleteVoucher) operate).getSelectedBillIds();
        } else {
            throw new RuntimeException("operate is not PreviewVoucherOp or BuildVoucher or DeleteVoucher");
        }
        return selectedBillIds;
    }


    /**
     * Legacy path: no task is started here. Only the tip form opens, without a progress tag,
     * request id or executedTask flag.
     */
    private static boolean invokeBuildXlaAndGlTipTaskV0(AbstractOperate operate, Map<String, String> optionMap) {
        showXlaTipForm(operate, null, null, optionMap, false);
        return false;
    }

    static void showXlaTipForm(AbstractOperate operate, String progressTag, String requestIdStr,
                               Map<String, String> optionMap, boolean executedTask) {

        Set<Long> selectedBillIds = __getSelectedBillIds(operate);

        FormShowParameter param = new FormShowParameter();
        param.setFormId("fah_build_xla_gl_tip");
        param.getOpenStyle().setShowType(ShowType.Modal);

        // Only preview and delete set a caption. BuildVoucher keeps the form's own caption.
        if (operate instanceof PreviewVoucherOp) {
            param.setCaption(ResManager.loadKDString("预览凭证", "FahOperateUtil_1", "bos-ext-fi"));
        } else if (operate instanceof DeleteVoucher) {
            param.setCaption(ResManager.loadKDString("删除凭证", "FahOperateUtil_2", "bos-ext-fi"));
        }

        param.getCustomParams().put("ids", FahSerializeHelper.getInstance().toJSONString(selectedBillIds));
        param.getCustomParams().put("option", FahSerializeHelper.getInstance().toJSONString(optionMap));
        param.getCustomParams().put("entityId", operate.getEntityId());
        param.getCustomParams().put("pageId", operate.getView().getPageId());
        param.getCustomParams().put("operateKey", operate.getOperateKey());

        // These three parameters are added only when a task has already been launched for this
        // call.
        if (executedTask) {
            param.getCustomParams().put(PROGRESS_TAG, progressTag);
            param.getCustomParams().put("requestId", requestIdStr);
            param.getCustomParams().put("executedTask", "true");
        }
        // The close callback is keyed by the operation class name with action id
        // "fah_build_xla_gl_tip", so the closing form reports back to the operation that opened
        // it.
        param.setCloseCallBack(new CloseCallBack(operate.getClass().getName(), "fah_build_xla_gl_tip"));
        operate.getView().showForm(param);
    }

    /**
     * 获取选择的单据主键清单
     *
     * @param view 视图
     * @return 返回已选主键集合
     */
    public static Set<Long> getSelectedBillIds(IFormView view) {
        // List view: collects every selected row whose primary key is a Long and silently skips
        // others. Two selected rows with keys 5 and 7 give {5, 7}.
        if (view instanceof IListView) {
            IListView listView = (IListView) view;
            Set<Long> billIds = new HashSet<>(listView.getSelectedRows().size());
            Object pkValue;
            for (ListSelectedRow row : listView.getSelectedRows()) {
                if ((pkValue = row.getPrimaryKeyValue()) instanceof Long) {
                    billIds.add((Long) pkValue);
                }
            }
            return billIds;
        } else if (view instanceof IBillView) {
            IBillModel billModel = (IBillModel) view.getModel();
            Object pkValue;
            if ((pkValue = billModel.getPKValue()) instanceof Long) {
                // The returned single-element set is immutable, as is the empty set below. Callers
                // must copy before adding.
                return Collections.singleton((Long) pkValue);
            }
        }
        // Reached by bill views whose key is not a Long and by every other view type.
        return Collections.emptySet();
    }

    /**
     * 刷新列表或表单数据
     *
     * @param view 视图
     */
    public static void refreshData(IFormView view) {
        // List views reload while keeping the selection. Any other view runs its "refresh"
        // operation.
        if (view instanceof IListView) {
            ((IListView) view).refreshWithSelected();
        } else {
            view.invokeOperation("refresh");
        }
    }
    public static void updateProcessInfo(OperateOption option, OperationResult operationResult){
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        // 处理缓存信息
        if (option.containsVariable("GenerateProcessKey")) {
            String GenerateProcessKey = option.getVariableValue("GenerateProcessKey");
            String cacheData = distributeCache.get(GenerateProcessKey);
            Map<String, Object> cacheDataMap = new HashMap<>(8);
            // Merges into the existing cached map so fields written earlier survive. A missing
            // entry starts an empty map.
            if (cacheData != null) {
                cacheDataMap = SerializationUtils.fromJsonString(cacheData, Map.class);
            }
            cacheDataMap.put(PreviewVoucherOp.CURRTASKKEY, 100);
            DataEntitySerializerOption serializerOption = new DataEntitySerializerOption();
            serializerOption.setIncludeComplexProperty(true);
            // Always overwrites any stored operationResult with this serialized one, complex
            // properties included.
            cacheDataMap.put("operationResult", DataEntitySerializer.serializerToString(operationResult, serializerOption));
            distributeCache.put(GenerateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
        }
    }


    public static void checkAndCacheOperationResult(String progressTag, OperationResult operationResult) {
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        String currProgress = distributeCache.get(progressTag);
        Map<String, Object> cacheDataMap;
        // A null entry starts a fresh map. An empty string is not checked here and goes to the
        // JSON parser.
        if (currProgress == null) {
            cacheDataMap = new HashMap<>(8);
        } else {
            cacheDataMap = SerializationUtils.fromJsonString(currProgress, Map.class);
        }

        Object operationResultStr = cacheDataMap.get("operationResult");
        // Keeps an operationResult already stored under the tag and adds this one only when none
        // is present. CURRTASKKEY is set to 100 either way.
        if (null == operationResultStr) {
            DataEntitySerializerOption option = new DataEntitySerializerOption();
            option.setIncludeComplexProperty(true);
            cacheDataMap.put("operationResult", DataEntitySerializer.serializerToString(operationResult, option));
        }
        cacheDataMap.put(PreviewVoucherOp.CURRTASKKEY, 100);
        distributeCache.put(progressTag, SerializationUtils.toJsonString(cacheDataMap));
    }

    public static boolean hasCustomResultView() {
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
        String cached = distributeCache.get(CUSTOM_RESULT_VIEW_CACHE);
        boolean hasCustomResultView = true;
        // On a miss, checks once whether form metadata numbered "fah_operationresult" exists and
        // caches "true" or "false". Both strings are non-empty, so later calls read the cache
        // until the entry is evicted.
        if (StringUtils.isEmpty(cached)) {
            QFilter  qFilter = new QFilter("number", "=", "fah_operationresult");
            hasCustomResultView = QueryServiceHelper.exists("bos_formmeta", qFilter.toArray());
            distributeCache.put(FahOperateUtil.CUSTOM_RESULT_VIEW_CACHE, String.valueOf(hasCustomResultView));
        } else {
            hasCustomResultView = Boolean.parseBoolean(cached);
        }
        return hasCustomResultView;
    }

    public static void showOperationResultMulti(IFormView view, OperationResult operationResult,
                                                 String operateName,
                                                 boolean isPreView) {
        // Returns silently when there is no view or no result to show.
        if (view == null || operationResult == null) return;
        List<IOperateInfo> errorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();

        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("fah_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("isPreView", isPreView);
        parameters.setCustomParam("operateName", operateName);

        // 获取提示信息
        List<String> tipList = errorOrValidateInfos.stream()
                .map(IOperateInfo::getMessage)
                .collect(Collectors.toList());
        // hasMore is true only with more than five messages, e.g. six validation errors give true.
        // All messages are still passed in errorMsg.
        parameters.setCustomParam("hasMore", errorOrValidateInfos.size() > 5);
        parameters.setCustomParam("errorMsg", tipList);
        String message = operationResult.getMessage();
        // The summary message is passed only when it is non-blank and its message type is 1.
        if (!StringUtils.isBlank(message) && operationResult.getMessageType() == 1) {
            parameters.setCustomParam("message", message);
        }
        Map<String, String> customData = operationResult.getCustomData();
        String requestId = customData.get("requestId");
        if (StringUtils.isNotEmpty(requestId)) {
            parameters.setCustomParam("requestId", requestId);
        }

        Map<Object, Object> pkNumbers = new HashMap<>();
        // pkNumbers stays empty unless there are successful ids and bill numbers. Otherwise it
        // copies the bill-number map.
        if (operationResult.getSuccessPkIds() == null || operationResult.getSuccessPkIds().isEmpty() || operationResult.getBillNos().isEmpty()) {
        } else {
            pkNumbers.putAll(operationResult.getBillNos());
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);

        IPageCache pageCache = view.getPageCache();
        DataEntitySerializerOption o = new DataEntitySerializerOption();
        o.setIncludeComplexProperty(true);

        String serialResult = DataEntitySerializer.serializerToString(operationResult, o);
        // The full serialized result goes into the page cache under "operationresult" for the
        // result form to read.
        pageCache.put("operationresult", serialResult);
        int billCount = operationResult.getBillCount();
        int successCount = operationResult.getSuccessPkIds().size();
        // Failures are derived, not counted: 10 bills with 7 successful ids show "success 7,
        // failure 3".
        int validError = billCount - successCount;
        parameters.setCustomParam("title", ResManager.loadKDString("成功数量：%1$s，失败数量：%2$s", "FahOperateUtil_0", "bos-ext-fi", successCount, validError));
        view.showForm(parameters);
    }

}
