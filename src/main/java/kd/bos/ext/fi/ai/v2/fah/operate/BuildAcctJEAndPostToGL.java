/*
 * An entity operation that checks setup, then asks the user for parameters, then generates events
 * and subledger entries on a background thread. Before invocation it checks that the entity, or
 * for ai_event the one model behind the selected records, is registered and has a dispatch rule.
 * It then opens a modal parameter form and blocks the normal invocation. When the form closes,
 * closedCallBack resolves bill IDs from the selection or from an org, date and status query.
 * dispatchAsync then inserts a request task row, writes the run settings into the shared
 * OperateOption and, for large selections, stores the IDs in a distributed cache. Finally it runs
 * the operation on a thread pool and writes any failure message back to the task row.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.ext.fi.ai.v2.fah.EventGenTaskUtils;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.FahRequestTaskDao;
import kd.bos.ext.fi.ai.v2.fah.SysParamConfig;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.instance.Instance;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;

public class BuildAcctJEAndPostToGL extends DefaultEntityOperate implements ICloseCallBack {

    /**
     * getBatchSize returns this value, and subclasses can override getBatchSize to change it.
     */
    private static final int max_batch = 100000;
    private static final String COLON = ":";
    /**
     * This constant serves two purposes: it names the thread-pool task in dispatchAsync and forms
     * one segment of the cache key for large ID lists.
     */
    private static final String CACHE_KEY_PREFIX = "BuildEventAndXLA";
    private static final Log logger = LogFactory.getLog(BuildAcctJEAndPostToGL.class);

    /**
     * 批次大小，最多处理10w个单据.
     *
     * @return 批次大小
     */
    protected int getBatchSize() {
        return max_batch;
    }

    /**
     * 先执行父类校验，再进行当前操作的校验.
     *
     * @param result 操作结果
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // If the parent check fails, this operation's own checks and the parameter form are
        // skipped.
        if (!super.beforeInvokeOperation(result)) return false;
        return curBeforeInvokeOperation();
    }

    /**
     * 操作前校验，校验通过时打开参数设置页面.
     *
     * @return 始终为false，操作在参数设置页面关闭后异步执行
     */
    private boolean curBeforeInvokeOperation() {
        Set<Long> selectedBillIds = getSelectedBillIds(getView());
        List<String> extDataBillTypeNotHasDispatchRuleList = new LinkedList<>();
        // Starts as the operated entity. In the ai_event branch it is overwritten with the model
        // code, so the parameter form and later processing work on the real model instead of
        // ai_event.
        String realEntity = getEntityId();
        if ("ai_event".equals(getEntityId())) {
            // 未选择数据
            if (selectedBillIds.isEmpty()) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择数据，外部数据仅支持列表选择单据生成子分类账并传总账。", "", "bos-ext-fi"));
                return false;
            }
            // 不支持旧模型及多模型
            Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(selectedBillIds);
            // A group keyed by ai_event means some selected records belong to the old model, which
            // this operation rejects.
            if (billTypeGroups.containsKey("ai_event")) {
                getView().showTipNotification(
                        ResManager.loadKDString("不支持旧模型外部数据生成子分类账并传总账。", "", "bos-ext-fi"));
                return false;
            }
            // Because more than one group is rejected here, at most one model is left. That keeps
            // realEntity unambiguous after the loops below.
            if (billTypeGroups.size() > 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("不支持多选模型外部数据生成子分类账并传总账。", "", "bos-ext-fi"));
                return false;
            }
            // 外部订阅数据是否都注册了。
            List<String> notRegExtData = new LinkedList<>();
            // Every unregistered model is collected before reporting, so the message lists them
            // all, joined with commas.
            for (String billType : billTypeGroups.keySet()) {
                // 用于判断 外部数据订阅有没有注册。
                realEntity = billType;
                boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(billType);
                if (!hasReg) {
                    notRegExtData.add(billType);
                }
            }
            if (!notRegExtData.isEmpty()) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("模型编码为：[%s]的外部数据未进行注册。", "", "bos-ext-fi"), String.join(",", notRegExtData)));
                return false;
            }
            // 检测外部订阅是否配置了事件分流规则。
            for (String billType : billTypeGroups.keySet()) {
                realEntity = billType;
                boolean hasDispatchRule = BuildXLAAndGLUtils.checkHasDispatchRule(billType);
                if (!hasDispatchRule) {
                    extDataBillTypeNotHasDispatchRuleList.add(billType);
                }
            }
            if (!extDataBillTypeNotHasDispatchRuleList.isEmpty()) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("模型编码为：[%s]的外部数据未配置事件分流规则。", "", "bos-ext-fi"), String.join(",", extDataBillTypeNotHasDispatchRuleList)));
                return false;
            }
        } else {
            // 单据是否注册了。
            boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(realEntity);
            if (!hasReg) {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(realEntity);
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("单据类型：%1$s[%2$s]未进行注册。", "", "bos-ext-fi"), dataEntityType.getDisplayName().getLocaleValue(), realEntity));
                return false;
            }
            // 检测单据是否配置了事件分流规则。
            boolean hasDispatchRule = BuildXLAAndGLUtils.checkHasDispatchRule(getEntityId());
            if (!hasDispatchRule) {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(getEntityId());
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("单据类型：%1$s[%2$s]未配置事件分流规则。", "", "bos-ext-fi"), dataEntityType.getDisplayName().getLocaleValue(), getEntityId()));
                return false;
            }
        }

        // 打开参数设置页面
        showParamPage(realEntity);
        // Returns false even when every check passes. Execution starts later from closedCallBack,
        // so the framework must not run the operation now.
        return false;
    }

    /**
     * 打开参数设置页面
     *
     * @param realEntity 实际单据类型
     */
    private void showParamPage(String realEntity) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        // The form ID doubles as the close-callback action ID below. closedCallBack switches on it
        // to recognise this form.
        parameters.setFormId("fah_evt_create_param");
        // The page ID travels through the form and comes back in its return data. closedCallBack
        // uses it to find the view that started the operation.
        parameters.setCustomParam("pageId", getView().getPageId());
        parameters.setCustomParam("operateKey", this.getOperateKey());
        parameters.setCustomParam("operateName", this.getOperateName().getLocaleValue());
        parameters.setCustomParam("entityId", realEntity);
        parameters.setCustomParam("isSelectNoData", "false");
        parameters.setCustomParam("hide_bill_range", "true");//隐藏单据范围条件
        parameters.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_evt_create_param"));
        getView().showForm(parameters);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        logger.info("buildEventData_BuildEventAndXLA,ActionId:{}, returnData: {}", closedCallBackEvent.getActionId(), returnData);
        switch (closedCallBackEvent.getActionId()) {
            case "fah_evt_create_param":
                // Return data that is not a Map, for example when the form closes with nothing
                // returned, is ignored.
                if (returnData instanceof Map<?, ?>) {
                    @SuppressWarnings({"unchecked"})
                    Map<String, String> returnDataMap = (Map<String, String>) returnData;
                    String pageId = returnDataMap.get("pageId");
                    IFormView view = SessionManager.getCurrent().getView(pageId);
                    String entityId = returnDataMap.get("entityId");
                    // The value "1" means the user chose the selected rows. Any other value means
                    // a custom org and date range.
                    boolean isSelectedBills = "1".equals(returnDataMap.get("radiogroup_bill"));
                    Set<Long> selectedBillIds;
                    final Collection<Long> orgPkSet;
                    // Looks up the date field and org field names for the entity: item1 is the
                    // date field and item2 is the org field. Both are used to read orgs for
                    // selected bills and to build the range filters.
                    Map<String, Tuple<String, String>> dateOrgFieldMap = EventGenTaskUtils.getDateOrgFiledByBillTypes(Collections.singleton(entityId));
                    final String dateField = dateOrgFieldMap.get(entityId).item1;
                    final String orgField = dateOrgFieldMap.get(entityId).item2;
                    if (isSelectedBills) {
                        selectedBillIds = getSelectedBillIds(view);
                        orgPkSet = EventGenTaskUtils.getSelectedBillOrgPkSet(entityId, orgField, selectedBillIds);

                    } else {

                        final String dateFrom = returnDataMap.get("startDate");
                        final String dateEnd = returnDataMap.get("endDate");
                        // The orgs value is a JSON array of Long IDs. startDate and endDate are
                        // epoch-millisecond strings.
                        orgPkSet = JSON.parseArray(returnDataMap.get("orgs"), Long.class);
                        Date startDate = new Date(Long.parseLong(dateFrom));
                        Date endDate = new Date(Long.parseLong(dateEnd));
                        // 根据业务日期、财务组织、单据状态自查询
                        List<QFilter> qFilters = new LinkedList<>();
                        qFilters.add(new QFilter(orgField, "in", orgPkSet));
                        qFilters.add(new QFilter(dateField, ">=", startDate));
                        qFilters.add(new QFilter(dateField, "<=", endDate));
                        qFilters.add(new QFilter("billstatus", "=", returnDataMap.get("billstatus")));
                        // The query is limited to one key. It only tests whether the range matches
                        // anything, and the single hit becomes the ID set. The dates and orgs
                        // reach the operation as option variables set in dispatchAsync.
                        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityId, qFilters.toArray(new QFilter[0]), null, 1);
                        if (CollectionUtils.isEmpty(pks)) {
                            String msg = ResManager.loadKDString("根据自定义范围没有查询到单据。", "BuildEventAndXLA_11", "bos-ext-fi");
                            view.showSuccessNotification(msg);
                            return;
                        } else {
                            selectedBillIds = Collections.singleton((Long) pks.get(0));
                        }
                    }

                    // This catches failures in task creation or thread-pool submission and shows
                    // them as an error. Failures inside the background run happen later and are
                    // recorded on the task row instead.
                    try {
                        this.dispatchAsync(returnDataMap, selectedBillIds, orgPkSet);
                        String msg = ResManager.loadKDString("已提交创建事件及子分类账任务，请稍后查看事件创建记录。", "BuildEventAndXLA_5", "bos-ext-fi");
                        view.showSuccessNotification(msg);
                    } catch (Exception e) {
                        logger.error("buildEventData_err, submit create event job failed,entityId:{}, ", entityId, e);
                        view.showErrorNotification(String.format(ResManager.loadKDString("提交创建事件任务失败，失败原因：%1$s", "BuildEventAndXLA_6", "bos-ext-fi"), e.getMessage()));
                    }
                }
        }
    }

    /**
     * 根据参数生成任务并异步执行操作
     *
     * @param returnDataMap 参数信息
     */
    private void dispatchAsync(Map<String, String> returnDataMap, Collection<Long> selectedBillIds, Collection<Long> orgPkSet) {
        final boolean isSelectedBills = "1".equals(returnDataMap.get("radiogroup_bill"));
        // A radiogroup_op value of "3" gives build-event mode "3". Any other value gives "4".
        final boolean isCreateEvtFinal = "3".equals(returnDataMap.get("radiogroup_op"));
        final String entityId = returnDataMap.get("entityId");
        final String operateKey = returnDataMap.get("operateKey");
        final String buildEventMode = isCreateEvtFinal ? "3" : "4";
        // The option is created on demand because every setting below travels to the background
        // operation as an option variable.
        if (null == this.getOption()) {
            this.setOption(OperateOption.create());
        }
        OperateOption option = this.getOption();
        option.setVariableValue("buildeventmode", buildEventMode);
        // 生成任务ID数据至主表
        Long taskId = DB.genLongId("t_fah_request_task");
        // The batch size comes from a system parameter and defaults to 999.
        int buildEvtBillBatchSize = Integer.parseInt(SysParamConfig.get("fah.evt.buildEvtBillBatchSize", "999"));
        final Date startDate;
        final Date endDate;
        final Collection<Long> billIds;
        if (isSelectedBills) {
            // 自选择单据
            startDate = null;
            endDate = null;
            // With 1500 selected IDs and a batch size of 999, all 1500 IDs are cached as strings,
            // the operation receives only the first ID and idsusecache becomes "1". With 500 IDs,
            // all are passed directly and idsusecache is "0".
            if (selectedBillIds.size() > buildEvtBillBatchSize) {
                // 单据数量超过批次大小，单据ID存入缓存传递，操作只传入首个单据ID
                DistributeSessionlessCache taskStatusCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai");
                final String billIdsCacheKey = getBillIdsCacheKey(taskId);
                taskStatusCache.addList(billIdsCacheKey, transToStr(selectedBillIds));
                logger.info("buildEventData_taskStatusCache.cacheBillIds, billIdsCacheKey: {}, selectedBillIds.size: {}", billIdsCacheKey, selectedBillIds.size());

                // selectedBillIds is usually a HashSet, so which ID comes first is not defined.
                billIds = Collections.singletonList(selectedBillIds.iterator().next());
            } else {
                billIds = selectedBillIds;
            }
        } else {
            // 自定义范围
            startDate = new Date(Long.parseLong(returnDataMap.get("startDate")));
            endDate = new Date(Long.parseLong(returnDataMap.get("endDate")));
            option.setVariableValue("startdate", returnDataMap.get("startDate"));
            option.setVariableValue("enddate", returnDataMap.get("endDate"));
            billIds = selectedBillIds;
        }
        // 插入任务至数据库
        this.saveFahEventGenTask(taskId, entityId, orgPkSet, selectedBillIds, startDate, endDate, buildEventMode);
        option.setVariableValue("taskid", taskId.toString());
        // billtypes is a JSON array holding only the one entity ID.
        option.setVariableValue("billtypes", JSON.toJSONString(Collections.singleton(entityId)));// billType
        option.setVariableValue("orgs", JSON.toJSONString(orgPkSet));// orgs

        // 是否自选择单据
        option.setVariableValue("iscustom", isSelectedBills ? "0" : "1");
        // 若为自选择单据且数量超过批次大小，需要使用缓存标识
        option.setVariableValue("idsusecache", (isSelectedBills && selectedBillIds.size() > buildEvtBillBatchSize) ? "1" : "0");
        try {
            // The lambda captures option, billIds and taskId. It runs once on a pool named by
            // CACHE_KEY_PREFIX after this method returns.
            ThreadPools.executeOnce(CACHE_KEY_PREFIX, () -> {
                try {
                    OperationResult operationResult = OperationServiceHelper.executeOperate(operateKey, entityId, billIds.toArray(), option);
                    boolean success = operationResult.isSuccess();
                    // A failed result stores its message on the task row. A thrown exception
                    // stores its stack trace and is then rethrown.
                    if (!success) {
                        FahRequestTaskDao.updateFahRequestTask(taskId, operationResult.getMessage());
                    }
                } catch (Exception ex) {
                    FahRequestTaskDao.updateFahRequestTask(taskId, ExceptionUtils.getExceptionStackTraceMessage(ex));
                    throw ex;
                }
            });
        } catch (Exception e) {
            // A submission failure is logged and written to the task row. It is then rethrown, and
            // closedCallBack shows it as an error.
            logger.error("buildEventData_BuildEventAndXLA, submit async task failed, taskId:{}, ", taskId, e);
            FahRequestTaskDao.updateFahRequestTask(taskId, ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
    }

    private String[] transToStr(Collection<Long> selectedBillIds) {
        return selectedBillIds.stream().map(Object::toString).toArray(String[]::new);
    }

    /**
     * For example, cluster c1, account 100 and task 42 give the key c1:100:BuildEventAndXLA:42, so
     * entries from different clusters and accounts do not collide.
     */
    private String getBillIdsCacheKey(Long taskId) {
        RequestContext requestContext = RequestContext.get();
        // clusterName:accountId:BuildEventAndXLA:taskId
        return Instance.getClusterName() + COLON
                + requestContext.getAccountId() + COLON
                + CACHE_KEY_PREFIX + COLON
                + taskId;
    }

    /**
     * 保存事件创建任务
     *
     * @param taskId       任务ID
     * @param billType     单据类型
     * @param orgPkSet     组织
     * @param selectedBillIds 选择单据ID
     * @param startDate    开始日期
     * @param endDate      结束日期
     * @param buildEventMode 创建事件模式
     */
    private Long saveFahEventGenTask(Long taskId, final String billType, Collection<Long> orgPkSet, Collection<Long> selectedBillIds, Date startDate, Date endDate, final String buildEventMode) {
        // The insert runs in a required transaction. Any exception marks the transaction for
        // rollback and is rethrown, so no partial task row remains. The bill count passed in is
        // the size of selectedBillIds, which holds one ID in custom-range mode.
        try (TXHandle txHandle = TX.required()) {
            try {
                FahRequestTaskDao.createNewRequest(taskId, Collections.singletonList(billType), orgPkSet, buildEventMode, selectedBillIds.size(), startDate, endDate);
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
        return taskId;
    }

    /**
     * 获取到操作的单据主键集合
     *
     * @param view 当前视图
     * @return Set:Long
     */
    protected Set<Long> getSelectedBillIds(IFormView view) {
        // List views contribute every selected row whose primary key is a Long, and other keys are
        // skipped. Bill views contribute their own key. Any other view gives an empty set.
        Set<Long> billIds = new HashSet<>();
        if (view instanceof IListView) {
            IListView listView = (IListView) view;
            for (ListSelectedRow row : listView.getSelectedRows()) {
                if (!(row.getPrimaryKeyValue() instanceof Long)) continue;
                Long billId = (Long) row.getPrimaryKeyValue();
                billIds.add(billId);
            }
        } else if (view instanceof IBillView) {
            IBillView billView = (IBillView) view;
            IBillModel billModel = (IBillModel) billView.getModel();
            // A bill whose key is not a Long gives an empty set. For ai_event, the empty-selection
            // check in curBeforeInvokeOperation then reports that nothing was chosen.
            if (!(billModel.getPKValue() instanceof Long)) return billIds;
            Long billId = (Long) billModel.getPKValue();
            billIds.add(billId);
        }
        return billIds;
    }

    /**
     * 是否需要选择中表格的数据.
     */
    public boolean needSelectData() {
        // Returns false, so this operation does not itself require selected rows. The ai_event
        // path checks for an empty selection on its own.
        return false;
    }

}
