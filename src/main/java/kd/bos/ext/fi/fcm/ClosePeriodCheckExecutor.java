/*
 * Runs period-close checks for one business app, organization and accounting period, and returns
 * one result per check item. execute validates its parameter and fills the period dates from the
 * period record when they are missing. It then loads check item definitions from a remote
 * check-item service and submits each item to a thread pool, as either a standard query check or a
 * plugin check. Standard items build bill filters and test, under a query timeout, whether any
 * matching bill exists. Plugin items are loaded by class name and called directly or through
 * reflection. Results are collected with a per-item wait limit, written as check-log records in a
 * new transaction, and returned.
 */
package kd.bos.ext.fi.fcm;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.ext.fi.fcm.mservice.CheckItemQueryParam;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.core.InnerFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.QueryTimeout;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Stateless apart from the static plugin-class cache and the local parameter cache, so the single
 * shared instance can serve concurrent callers of execute.
 */
public class ClosePeriodCheckExecutor {
    public static final String EXECUTOR_MSERVICE_CALLBACK_SERVICE = "CheckItemExecuteCallBackService";
    public static final String EXECUTOR_MSERVICE_CALLBACK_METHOD = "executeCheckItems";
    // 检查项服务所在应用及服务名
    private static final String CHECK_ITEM_PROVIDER_APP = "fcm";
    private static final String APP_GL = "gl";
    private static final String CHECK_ITEM_SERVICE_NAME = "CheckItemMService";
    private static final String CURR_APP = "bos-ext-fi";
    /**
     * Method codes stored on a check item. "1" selects executeStandardCheckItem; any other
     * accepted code goes to executePluginCheckItem.
     */
    private static final String CHECK_METHOD_STANDARD = "1";
    private static final String CHECK_METHOD_PLUGIN = "2";
    private static final Integer INT_FALSE = 0;
    private static final String PROP_ID = "id";
    private static final String ENTITY_NAME_APP = "bos_devportal_bizapp";
    private static final String FORM_ID_PERIOD = "bd_period";
    private static final String PERIOD_P_START_DATE = "begindate";
    private static final String PERIOD_P_END_DATE = "enddate";
    /**
     * execute rejects a whole run if any item's method is outside this list, before any task is
     * submitted.
     */
    private static final List<String> AVAILABLE_CHECK_METHODS = Arrays.asList(CHECK_METHOD_STANDARD, CHECK_METHOD_PLUGIN);
    /**
     * Resource key shared by the missing-parameter error code and its localized message.
     */
    private static final String RES_KEY_MISSING_PARAMETER = "ClosePeriodCheckExecutorOp_1";
    private static final Log LOG = LogFactory.getLog(ClosePeriodCheckExecutor.class);
    /**
     * 保存插件类对应关系
     */
    private static final Map<String, WeakReference<Class<?>>> PLUGIN_CACHE = new HashMap<>();
    /**
     * 按期间范围（起始期间/结束期间）过滤的单据
     */
    private static final String MULTIPLE_PERIOD_GL_BALANCE = "gl_balance";

    /**
     * 缺省不对账套/组织过滤
     */
    private static final List<QFilter> defaultFilters =
            Arrays.asList(new QFilter("org", "=", 0),
                    new QFilter("entity", "=", ' '));

    /**
     * The constructor is private, so callers reach the executor only through this shared instance.
     */
    public static ClosePeriodCheckExecutor instance = new ClosePeriodCheckExecutor();

    /**
     * Sentinel stored in the local cache when a bill parameter has no value, so later lookups skip
     * the remote read. getValueFromCache turns it back into null before returning.
     */
    private static final String INVALID_PARAM_KEY = "invalid_param_key";

    // 检查项超时时间
    private static final String CHECKITEM_TIME_OUT = "prop.fi.fcm.checkitem.timeout";
    // 检查项提交线程超时时间
    private static final String THREAD_CHECKITEM_TIME_OUT = "prop.fi.fcm.thread.checkitem.timeout";
    /**
     * 获取错误信息
     */
    private static Function<String, ErrorCode> MISS_PARAM_ERR_GEN =
            (String paraName) -> {
                // Formats the missing parameter's name into the localized message and pairs it
                // with the shared error-code key. execute uses it for a missing app id or
                // organization id.
                return new ErrorCode(
                        RES_KEY_MISSING_PARAMETER,
                        ResManager.loadKDString("参数“%1$s”未进行初始设置，不能执行“结账检查”。", RES_KEY_MISSING_PARAMETER, CURR_APP, paraName));
            };

    /**
     * Private so that instance stays the only object of this class.
     */
    private ClosePeriodCheckExecutor() {

    }

    /**
     * 检查项执行器执行入口。
     * <p>
     * 用于执行检查项并反馈执行结果
     */
    public CheckExecutionResult execute(CheckItemExecutionParam executionParam) {
        // Logs the raw parameter before validation, so rejected calls are still traceable.
        LOG.info(String.format("executing close period check with %s", executionParam));
        // 业务产品id
        if (StringUtils.isEmpty(executionParam.getBizAppId())) {
            // The reported name is "bizAppCode", although the value checked is the app id.
            throw new KDBizException(MISS_PARAM_ERR_GEN.apply("bizAppCode"));
        }
        // 组织id
        if (Objects.isNull(executionParam.getOrgId())) {
            throw new KDBizException(MISS_PARAM_ERR_GEN.apply("orgId"));
        }
        // 会计期间
        if (Objects.isNull(executionParam.getPeriodStartDate()) ||
                Objects.isNull(executionParam.getPeriodEndDate())) {
            // Reached when either date is missing. periodId is then mandatory, and both dates are
            // reloaded from the period record, overwriting a date that was supplied alone.
            if (Objects.isNull(executionParam.getPeriodId())) {
                throw new KDBizException(ResManager.loadKDString("参数“periodId”或者“periodStartDate/periodEndDate”必须指定一项。", "ClosePeriodCheckExecutorOp_14", CURR_APP));
            }
            // Loads the period by id. Begin and end dates are formatted with the flag true for the
            // start and false for the end, and written back into executionParam so later steps and
            // the trace span see them.
            DynamicObject periodRecord = BusinessDataServiceHelper.loadSingle(executionParam.getPeriodId(), FORM_ID_PERIOD);
            executionParam.setPeriodStartDate(DateUtils.getDataFormat(periodRecord.getDate(PERIOD_P_START_DATE), true));
            executionParam.setPeriodEndDate(DateUtils.getDataFormat(periodRecord.getDate(PERIOD_P_END_DATE), false));
        }
        // 查询检查项
        List<CheckItemDetail> checkItemDetails = null;
        // 未指定检查项id时，查询可执行的检查项列表
        if (CollectionUtils.isEmpty(executionParam.getCheckItemIds())) {
            // With no explicit ids, only effective items are requested (isEffective = true) for
            // the app, sub-app code and organization.
            checkItemDetails = queryCheckItemList(
                    executionParam.getBizAppId(),
                    executionParam.getSubBizAppCode(),
                    executionParam.getOrgId(),
                    true);
        }
        // 按指定的检查项id查询
        else {
            // With explicit ids, the items are fetched by id and no effectiveness filter is sent,
            // so a listed item runs even if it is not effective.
            checkItemDetails = queryCheckItemByIds(executionParam.getCheckItemIds());
        }
        // 无可执行检查项
        if (CollectionUtils.isEmpty(checkItemDetails)) {
            // Nothing to run: an empty result is returned, and no trace span or check log is
            // written.
            return new CheckExecutionResult(Collections.EMPTY_LIST);
        }
        // 无法识别的检查项类型
        if (checkItemDetails.stream().anyMatch(x ->
                !AVAILABLE_CHECK_METHODS.contains(x.getMethod()))) {
            // Validation errors up to this point are thrown directly to the caller, outside the
            // try block further down, so they keep their own messages.
            throw new KDBizException(ResManager.loadKDString("无法识别的期末“检查项”类型。", "ClosePeriodCheckExecutorOp_5", CURR_APP));
        }

        // 执行要求必须购买结账监控特性许可
        if (checkItemDetails.stream().anyMatch(item -> !item.getIsSysPreset()) && !checkLisenceIsRight()) {
            // Runs only when at least one item is not system-preset and the license check fails.
            // The && short-circuits, so the license service is not called for an all-preset list.
            // The message lists the names of every non-preset item, joined with the localized
            // separator.
            String selfDefinedItemNameJoin = checkItemDetails.stream()
                    .filter(item -> !item.getIsSysPreset())
                    .map(CheckItemDetail::getName)
                    .collect(Collectors.joining(ResManager.loadKDString("，", "ClosePeriodCheckExecutorOp_20", "fi-bd-common")));
            throw new KDBizException(String.format(ResManager.loadKDString("存在未禁用的自定义检查项，请购买结账监控特性许可，或禁用以下检查项：%s",
                    "ClosePeriodCheckExecutorOp_21", "fi-bd-common"), selfDefinedItemNameJoin));
        }

        // Any exception inside, including one thrown while submitting tasks, is rethrown as a
        // KDBizException that carries the original message.
        try {
            // Opens one trace span for the whole run, labelled with app, sub-app, org, period id
            // and dates. try-with-resources closes it on return or on an exception.
            try (TraceSpan span =
                         Tracer.create("executeCheckItem",
                                 String.format("bizAppId: %s, subBizAppCode: %s, orgId: %s, periodId: %s, startDate: %s, endDate: %s",
                                         executionParam.getBizAppId(),
                                         executionParam.getSubBizAppCode(),
                                         executionParam.getOrgId(),
                                         executionParam.getPeriodId(),
                                         executionParam.getPeriodStartDate(),
                                         executionParam.getPeriodEndDate()
                                 ))) {
                // 提交执行检查项
                Map<CheckItemDetail, Future<CheckExecutionResult.CheckResultWrapper>> taskFutureMap = new HashMap<>(checkItemDetails.size());
                // Each item gets its own CheckContext, so the plugin-define params set on one
                // context never leak into another item's task. Tasks are wrapped by the tracer to
                // carry the trace id and receive the current RequestContext.
                for (CheckItemDetail checkItem : checkItemDetails) {
                    CheckContext checkContext =
                            new CheckContext(
                                    executionParam.getOrgId(),
                                    executionParam.getBizAppId(),
                                    executionParam.getSubBizAppCode(),
                                    executionParam.getPeriodId(),
                                    executionParam.getPeriodStartDate(),
                                    executionParam.getPeriodEndDate()
                            );
                    // Per-item plugin parameters travel in the context, not in the shared
                    // executionParam.
                    checkContext.setPluginDefineParams(checkItem.getPluginDefineParams());
                    // 标准检查项/插件检查项
                    Callable<CheckExecutionResult.CheckResultWrapper> task = CHECK_METHOD_STANDARD.equals(checkItem.getMethod()) ?
                            () -> executeStandardCheckItem(checkContext, checkItem) :
                            () -> executePluginCheckItem(checkContext, checkItem);
                    // 提交检查项执行
                    taskFutureMap.put(
                            checkItem,
                            // 设置traceId
                            ThreadService.submit(InnerFactory.getTracer().wrap(task),
                                    TaskType.FIBD_CHECK_ITEM_EXECUTOR_TASK,
                                    RequestContext.get()));
                }
                // 结果收集
                List<CheckExecutionResult.CheckResultWrapper> resultList = new ArrayList<>(checkItemDetails.size());
                // Futures are awaited one after another, and each get starts its own wait. With N
                // slow items the total wait can reach N times the thread timeout, for example 2 ×
                // 3600 s with the default. Result order follows the HashMap's iteration, which is
                // not tied to the order of checkItemDetails.
                for (Map.Entry<CheckItemDetail, Future<CheckExecutionResult.CheckResultWrapper>> entry : taskFutureMap.entrySet()) {
                    CheckItemDetail checkItem = entry.getKey();
                    Future<CheckExecutionResult.CheckResultWrapper> future = entry.getValue();
                    CheckExecutionResult.CheckResultWrapper itemResult;
                    try {
                        // The timeout is read in seconds for each item. It defaults to 3600 when
                        // no parameter or property sets it, and repeated reads are served from the
                        // local cache.
                        itemResult = future.get(getCheckItemTimeOut(THREAD_CHECKITEM_TIME_OUT), TimeUnit.SECONDS);
                    } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                        // A failed or timed-out item becomes an ERROR result instead of aborting
                        // the run, so the remaining items are still collected. ExecutionException
                        // covers any exception thrown inside the task, such as a plugin failure or
                        // a rethrown query error.
                        String errMsg = null;
                        if (ex instanceof ExecutionException) {
                            errMsg = ResManager.loadKDString("“检查项”执行异常， 请联系开发人员处理。", "ClosePeriodCheckExecutorOp_6", "fi-bd-common");
                        } else if (ex instanceof TimeoutException) {
                            errMsg = ResManager.loadKDString("“检查项”执行“线程”异常或超时， 请联系开发人员处理。", "ClosePeriodCheckExecutorOp_12", "fi-bd-common");
                        } else {
                            errMsg = ResManager.loadKDString("检查项执行中断，请联系开发人员处理。", "ClosePeriodCheckExecutorOp_22", "fi-bd-common");
                        }
                        LOG.error(errMsg, ex);

                        // The error result keeps the check item, so the log row can still record
                        // its id, code and name.
                        itemResult = CheckExecutionResult.CheckResultWrapper.error(checkItem, errMsg);
                    }
                    resultList.add(itemResult);
                }
                // Built only after every future has produced a result or an error entry.
                CheckExecutionResult executionResult = new CheckExecutionResult(resultList);
                // The full result is logged before the check log is written.
                LOG.info("executed result as: " + executionResult.toString());
                // 保存日志
                writeCheckLog(executionParam, executionResult);
                return executionResult;
            }
        } catch (Exception e) {
            // The underlying message is wrapped into a localized "execution failed" text.
            String errMsg = String.format(ResManager.loadKDString("“检查项”执行失败:“%1$s”。", "ClosePeriodCheckExecutor_101", "fi-bd-opplugin"), e.getMessage());
            throw new KDBizException(ResManager.loadKDString(errMsg, "ClosePeriodCheckExecutorOp_4", CURR_APP, e.getMessage()));
        }
    }

    /**
     * Skips the license call and returns true only when the mode type equals 3 and the product
     * version is exactly "1.0", "2.0" or "3.0". Otherwise it asks the license service for the
     * "PRO_FCM" perform group and returns whether a license is held.
     */
    private boolean checkLisenceIsRight() {
        String version = LicenseServiceHelper.getProductVersion();
        boolean isConstellation = LicenseServiceHelper.getModeType() == 3;
        boolean needNoCheck = isConstellation && ImmutableSet.of("1.0", "2.0", "3.0").contains(version);
        if (!needNoCheck) {
            LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_FCM");
            return result.getHasLicense();
        }
        return true;
    }

    /**
     * 获取单据参数中的超时时间配置
     */
    protected long getCheckItemTimeOut(String billParamKey) {
        // Returns seconds. Callers pass THREAD_CHECKITEM_TIME_OUT for the wait on a task, or
        // CHECKITEM_TIME_OUT for the bill-existence query.
        return getBillParamVal(billParamKey);
    }


    /**
     * 标准检查项执行
     *
     * @param context           检查项检查上下文
     * @param standardCheckItem 标准检查项
     * @return 检查项检查结果
     */
    public CheckExecutionResult.CheckResultWrapper executeStandardCheckItem(CheckContext context, CheckItemDetail standardCheckItem) {
        // 检查单据id和过滤条件非空
        if (StringUtils.isEmpty(standardCheckItem.getCheckCondition()) ||
                StringUtils.isEmpty(standardCheckItem.getCheckBillId())) {
            // Both the bill id and the condition are required. A missing one is reported as an
            // ERROR result carrying this specific message, rather than as an exception that
            // execute would turn into a generic one.
            return new CheckExecutionResult.CheckResultWrapper(
                    standardCheckItem,
                    ExecuteStatus.ERROR,
                    ResManager.loadKDString("“检查项”配置不正确：“业务对象”或“检查条件”不能为空。", "ClosePeriodCheckExecutorOp_13", CURR_APP)
            );
        }
        //构造检查项通用过滤条件
        List<QFilter> filters = null;
        try {
            // Only KDBizException from filter building, such as an unsupported period property
            // type, becomes an ERROR result here. Other runtime exceptions leave the task.
            filters = buildFiltersForStandardCheckitem(
                    context,
                    standardCheckItem.getCheckBillId(),
                    standardCheckItem.getPeriodPropName(),
                    standardCheckItem.getOrgPropValue());
        } catch (KDBizException ke) {
            return new CheckExecutionResult.CheckResultWrapper(
                    standardCheckItem,
                    ExecuteStatus.ERROR,
                    ke.getMessage()
            );
        }
        // 构建单据过滤条件
        if (StringUtils.isNotEmpty(standardCheckItem.getCheckCondition()) && !standardCheckItem.isOnlineViewExternal()) {
            // The condition is known non-empty by now. It is applied only when the item is not
            // marked online-view-external. A parse failure throws, which execute reports with the
            // generic execution-error message rather than this detailed one.
            try {
                QFilter userDefinedFilter = QFilter.fromSerializedString(standardCheckItem.getCheckCondition());
                filters.add(userDefinedFilter);
            } catch (Exception e) {
                ErrorCode errCode = new ErrorCode("ClosePeriodCheckExecutorOp_7", ResManager.loadKDString("检查项的“检查条件”解析失败（条件：%1$s ；失败信息：%2$s）。",
                        "ClosePeriodCheckExecutorOp_7", CURR_APP, standardCheckItem.getCheckCondition(), e.getMessage()));
                throw new KDBizException(errCode);
            }
        }
        // 检查单据是否有数据满足条件
        boolean isExistData = false;
        // The existence check runs under CHECKITEM_TIME_OUT seconds (60 by default), narrowed to
        // int for DB.timeout.
        try {
            // 生成 qFilter
            QFilter[] qFilters = filters.toArray(new QFilter[filters.size()]);
            // query 增加超时
            isExistData = queryWithTimeOut(() -> QueryServiceHelper.exists(standardCheckItem.getCheckBillId(), qFilters),
                    (int) getCheckItemTimeOut(CHECKITEM_TIME_OUT));
        } catch (Exception e) {
            // KDBizException, including the timeout translation from queryWithTimeOut, becomes an
            // ERROR result with its own message. Any other exception is logged with every filter
            // joined by "|" and rethrown.
            if (e instanceof KDBizException) {
                return new CheckExecutionResult.CheckResultWrapper(
                        standardCheckItem,
                        ExecuteStatus.ERROR,
                        e.getMessage()
                );
            }
            // The joined filters are logged to show which condition produced the failing query.
            StringBuilder sb = new StringBuilder();
            filters.stream().forEach(x -> sb.append(x.toString()).append("|"));
            LOG.error("possible wrong sql filter: " + sb.toString(), e);
            throw e;
        }

        // The check passes only when no bill matches. One matching row is enough to mark the item
        // FAIL.
        CheckExecutionResult.CheckResultWrapper checkResult =
            new CheckExecutionResult.CheckResultWrapper(
                standardCheckItem,
                !isExistData ? ExecuteStatus.PASS : ExecuteStatus.FAIL
        );
        // 设置单据id过滤条件
        checkResult.setOnlineViewId(standardCheckItem.getCheckBillId());
        // The bill id and the full filter set are stored on the result so the matching records can
        // be opened. This includes the period, sub-app and org filters, not only the user
        // condition.
        checkResult.setBillFilters(filters.toArray(new QFilter[0]));
        // 链路追踪id
        checkResult.setExecutionTraceId(RequestContext.get().getTraceId());

        // Logs the item name, bill, status, joined filters, org and period for each standard run.
        LOG.info(String.format("execute_standard_check_item done[%s], bill: %s, status: %s, filter condition: %s on org: %s, period: %s",
                standardCheckItem.getName(),
                standardCheckItem.getCheckBillId(),
                checkResult.getExecuteStatus().name(),
                kd.bos.dataentity.utils.StringUtils.join(filters.stream().map(x -> x.toString()).toArray(), "|"),
                context.getOrgId(),
                context.getPeriodId()));

        // Adds a default explanation to a FAIL result that has none, so the check log always gets
        // a fail cause.
        if (ExecuteStatus.FAIL == checkResult.getExecuteStatus() && StringUtils.isEmpty(checkResult.getErrMsg())) {
            checkResult.setErrMsg(ResManager.loadKDString("存在满足检查项配置条件的数据", "ClosePeriodCheckExecutorOp_10", CURR_APP));
        }
        return checkResult;
    }

    /**
     * DB.timeout sets a scoped query timeout that try-with-resources releases after the query.
     * Only the SQL read/write timeout code is translated into a KDBizException with guidance,
     * keeping the original error code. Other KDExceptions are rethrown unchanged.
     */
    public  <T> T queryWithTimeOut(Supplier<T> query, int timeoutSeconds) {
        try (QueryTimeout queryTimeout = DB.timeout(timeoutSeconds)) {
            return query.get();
        } catch (KDException e) {
            if (e.getErrorCode() == BosErrorCode.sQLRWTimeOut) {
                throw new KDBizException(e.getErrorCode(), ResManager.loadKDString("“结账检查项”执行超时，请调整“结账检查项”的过滤条件配置。", "ClosePeriodCheckExecutorOp_20", "fi-gl-common") );
            }
            throw e;
        }
    }

    /**
     * 构造单据过滤条件
     *
     * @param context                会计期间上下文信息
     * @param billEntityNumber       单据编码
     * @param billPeriodPropName     期间/日期字段
     * @param billOrgPropName        组织字段
     * @return 过滤条件
     */
    @SdkDeprecated
    public static List<QFilter> buildFiltersForStandardCheckitem(
            CheckContext context,
            String billEntityNumber,
            String billPeriodPropName,
            String billOrgPropName) {
        // Builds the filters in this order: period filters, an optional sub-app filter, then the
        // org filter. The list is a mutable ArrayList because executeStandardCheckItem appends the
        // user condition to it.
        List<QFilter> filters = new ArrayList<>(8);
        // The period property is looked up by name in the bill's metadata, and its type decides
        // between a date-range filter and a period-id filter.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billEntityNumber);
        //期间/日期字段对应，取值逻辑和过滤
        if (Date.class == mainEntityType.getProperties().get(billPeriodPropName).getPropertyType()) {
            // A date field gets an inclusive range: start date <= field <= end date, both taken
            // from the context.
            filters.add(new QFilter(billPeriodPropName, ">=", context.getPeriodStartDate()));
            filters.add(new QFilter(billPeriodPropName, "<=", context.getPeriodEndDate()));
        } else if (mainEntityType.getProperties().get(billPeriodPropName) instanceof BasedataProp &&
                FORM_ID_PERIOD.equals(((BasedataProp)(mainEntityType.getProperties().get(billPeriodPropName))).getBaseEntityId())) {
            //按起始期间/结束期间范围过滤
            if (!StringUtils.isBlank(billEntityNumber) && MULTIPLE_PERIOD_GL_BALANCE.equals(billEntityNumber)){
                // gl_balance rows span a range of periods: a row with begin period B and endperiod
                // E matches period P when B <= P < E. For B = 5, E = 8, the values P = 5, 6 and 7
                // match and P = 8 does not. This relies on the ordering of period id values.
                filters.add(new QFilter(billPeriodPropName, "<=", context.getPeriodId()));
                filters.add(new QFilter("endperiod", ">", context.getPeriodId()));
            }else {
                // Every other bill with a period field must match the context's period id exactly.
                filters.add(new QFilter(billPeriodPropName, "=", context.getPeriodId()));
            }
        } else {
            // Any period property type other than a date or a bd_period reference is rejected.
            // executeStandardCheckItem turns this into an ERROR result.
            throw new KDBizException(ResManager.loadKDString("“检查项”配置的期间规则必须为“期间”或“日期”类型。", "ClosePeriodCheckExecutorOp_11", CURR_APP));
        }
        //如果属于按子业务实体划分的检查项，需要增加子实体字段对应过滤条件
        if (StringUtils.isNotEmpty(context.getSubBizAppId())) {
            //找到业务实体与子业务实体关联信息
            DynamicObject appAccountSetDO = BusinessDataServiceHelper.loadSingle(
                    "fcm_app_account",
                    "accountentity,accounttype",
                    new QFilter("bizappid.id", "=", context.getBizAppId()).toArray());
            // With no app-account setting for the app, no sub-app filter is added even though a
            // sub-app id was given.
            if (Objects.nonNull(appAccountSetDO)) {
                // The account entity's primary key is used as an entity number, and accounttype
                // names a basedata property on that entity. The property's base entity id is what
                // the bill columns are matched against.
                DynamicObject accountEntity = appAccountSetDO.getDynamicObject("accountentity");
                String accountEntityName = accountEntity.getPkValue().toString();
                String accountType = appAccountSetDO.getString("accounttype");
                String accountTypeEntityName = ((BasedataProp) EntityMetadataCache.getDataEntityType(accountEntityName).getProperty(accountType)).getBaseEntityId();
                //单据上有核算类型数据，则按核算类型取值
                Optional<QFilter> possibleQFilter =
                        tryToAddAccountTypeQFilter(mainEntityType, accountTypeEntityName, context.getSubBizAppId());
                // Prefers a column referencing the account-type entity. Only if the bill has none
                // does it look for a column referencing the account entity itself. If neither
                // exists, the sub-app filter is silently omitted.
                if (!possibleQFilter.isPresent()) {
                    //单据上没核算类型数据，则按核算账簿取
                    possibleQFilter = tryToAddAccountBookQFilter(mainEntityType, accountEntityName, accountType, context.getSubBizAppId());
                }
                // Adds at most one sub-app filter.
                possibleQFilter.ifPresent(filters::add);
            }
        }

        //增加组织过滤
        filters.add(new QFilter(billOrgPropName, "=", context.getOrgId()));
        // Returns the list built above.
        return filters;
    }

    /**
     * Scans every filter column of the bill, entry fields included because onlyHeadField is null,
     * and uses the first whose entityId equals the account-type entity. Example: fieldName
     * "accttype.name" gives the prefix "accttype". If that field sits in entry "entryentity", the
     * filter becomes "entryentity.accttype.id" = the sub-app id parsed as long.
     */
    private static Optional<QFilter> tryToAddAccountTypeQFilter(MainEntityType mainEntityType, String accountTypeEntityName, String accountTypeFilterValue) {
        //查找已映射好的核算类型相关字段
        List<Map<String, Object>> accountTypeRelativeCols = buildFilterColumns(mainEntityType, null).stream()
                .filter(x -> accountTypeEntityName.equals(x.get("entityId")))
                .collect(Collectors.toList());
        // No matching column means Optional.empty, which lets the caller try the account-book
        // route.
        if (!accountTypeRelativeCols.isEmpty()) {
            //字段名称拆分，提取实体名称前缀，拼装 “xxx.yyy” 取值路径
            Map<String, Object> useColItem = accountTypeRelativeCols.get(0);
            String oneFieldName = (String) useColItem.get("fieldName");
            String entryEntity = (String) useColItem.get("entryEntity");
            // Empty segments are dropped, so a leading or doubled dot does not produce an empty
            // path part.
            List<String> nameItems = Arrays.asList(oneFieldName.split("\\.")).stream()
                    .filter(x -> StringUtils.isNotEmpty(x))
                    .collect(Collectors.toList());
            // 去掉最后一级字段名，保留前缀
            List<String> prefixParts =
                    nameItems.size() > 1 ?
                            nameItems.subList(0, nameItems.size() - 1) :
                            nameItems;
            // A single-segment name such as "accttype" keeps that segment as its own prefix,
            // because only longer names lose their last part.
            String varPrefix = kd.bos.dataentity.utils.StringUtils.join(prefixParts.toArray(new String[0]), ".");
            // 找到字段从属的分录实体名称。在qfilter中，如果关联的是分录实体，不增加便会报错cannot filter non-lead table column: fentityid.accounttypeid_accounttypeid
            Optional<String> entryEntityFullName = parseEntryFullName(mainEntityType, entryEntity);
            // 关联的是分录实体
            if (entryEntityFullName.isPresent()) {
                varPrefix = entryEntityFullName.get() + "." + varPrefix;
            }
            // Long.parseLong requires the sub-app id to be numeric and throws
            // NumberFormatException otherwise.
            return Optional.of(new QFilter(varPrefix + ".id", "=", Long.parseLong(accountTypeFilterValue)));
        }
        return Optional.empty();
    }

    /**
     * Same column search as the account-type variant, but matches columns referencing the account
     * entity. It ends the path with the accountType property name instead of ".id", so "book" with
     * accountType "acctype" becomes "book.acctype".
     */
    private static Optional<QFilter> tryToAddAccountBookQFilter(MainEntityType mainEntityType, String accountEntityName, String accountType, String accountTypeFilterValue) {
        //查找已映射好的核算账簿相关字段
        List<Map<String, Object>> accountRelativeCols = buildFilterColumns(mainEntityType, null).stream()
                .filter(x -> accountEntityName.equals(x.get("entityId")))
                .collect(Collectors.toList());
        // No column referencing the account entity yields Optional.empty, and no sub-app filter is
        // added.
        if (!accountRelativeCols.isEmpty()) {
            //字段名称拆分，提取实体名前缀，拼装 “xxx.yyy” 取值路径
            Map<String, Object> useColItem = accountRelativeCols.get(0);
            String oneFieldName = (String) useColItem.get("fieldName");
            String entryEntity = (String) useColItem.get("entryEntity");
            List<String> nameItems = Arrays.asList(oneFieldName.split("\\.")).stream()
                    .filter(x -> StringUtils.isNotEmpty(x))
                    .collect(Collectors.toList());
            // 去掉最后一级字段名，保留前缀
            List<String> prefixParts =
                    nameItems.size() > 1 ?
                            nameItems.subList(0, nameItems.size() - 1) :
                            nameItems;
            String varPrefix = kd.bos.dataentity.utils.StringUtils.join(prefixParts.toArray(new String[0]), ".");
            // 找到字段从属的分录实体名称。在qfilter中，如果关联的是分录实体，不增加便会报错cannot filter non-lead table column: fentityid.accounttypeid_accounttypeid
            Optional<String> entryEntityFullName = parseEntryFullName(mainEntityType, entryEntity);
            // 关联的是分录实体
            if (entryEntityFullName.isPresent()) {
                varPrefix = entryEntityFullName.get() + "." + varPrefix;
            }
            // The sub-app id is compared with the account-type property of the referenced account
            // entity.
            return Optional.of(new QFilter(varPrefix + "." + accountType, "=", Long.parseLong(accountTypeFilterValue)));
        }
        return Optional.empty();
    }

    /**
     * Returns the dotted entry path from the main entity down to entityKey. Example: entityKey
     * "sub", a child of "entry", which is a child of the main entity, is pushed as sub then entry
     * and popped as "entry.sub". Passing the main entity's own key yields Optional.empty.
     */
    private static Optional<String> parseEntryFullName(MainEntityType mainEntityType, String entityKey) {
        StringBuilder fullNameBuilder = new StringBuilder();
        // 后进先出，得到由父到子的顺序
        Stack<String> parentStack = new Stack<>();
        Map<String, EntityType> allEntityType = mainEntityType.getAllEntities();
        IDataEntityType curEntityType = allEntityType.get(entityKey);
        // 找出所有非主实体的分录实体
        while (!mainEntityType.getName().equals(curEntityType.getName())) {
            parentStack.push(curEntityType.getName());
            curEntityType = curEntityType.getParent();
        }
        while (!parentStack.empty()) {
            fullNameBuilder.append(parentStack.pop()).append(".");
        }
        // 没有子实体
        if (fullNameBuilder.length() == 0) {
            return Optional.empty();
        }
        // Drops the trailing dot left by the append loop.
        fullNameBuilder.deleteCharAt(fullNameBuilder.length() - 1);
        return Optional.of(fullNameBuilder.toString());
    }

    /**
     * 插件检查项执行
     *
     * @param pluginCheckItem 插件检查项
     * @return 结账检查项执行结果
     */
    private CheckExecutionResult.CheckResultWrapper executePluginCheckItem(
            CheckContext context,
            CheckItemDetail pluginCheckItem) {
        try {
            // Looks up a weak reference to the class. When the entry is absent or the class was
            // collected, the class is resolved by qualified name through TypesContainer and a new
            // weak reference is stored for later calls.
            Class<?> pluginClass = Optional.ofNullable(PLUGIN_CACHE.get(pluginCheckItem.getPluginQualifiedName()))
                    .map(Reference::get).orElseGet(() -> {
                        Class pluginClazz = TypesContainer.getOrRegister(pluginCheckItem.getPluginQualifiedName());
                        PLUGIN_CACHE.put(pluginCheckItem.getPluginQualifiedName(), new WeakReference<>(
                                pluginClazz)
                        );
                        return pluginClazz;
                    });
            // 校验插件类
            if (!IClosePeriodCheckPlugin.class.isAssignableFrom(pluginClass) &&
                    !isImplementSDKIClosePeriodCheckPlugin(pluginClass)
            ) {
                // Accepted classes either implement the in-package IClosePeriodCheckPlugin or
                // directly implement an interface whose name matches the SDK plugin interface.
                ErrorCode errCode = new ErrorCode("ClosePeriodCheckExecutorOp_2", ResManager.loadKDString("插件类“%1$s”在指定的插件接口中不存在。",
                        "ClosePeriodCheckExecutorOp_2", CURR_APP, pluginCheckItem.getPluginQualifiedName()));
                throw new KDBizException(errCode);
            }
            // The in-package interface takes priority. Only other classes go through the
            // reflective SDK path, which receives the context converted by toSpiContext.
            if (IClosePeriodCheckPlugin.class.isAssignableFrom(pluginClass)) {
                return executeCheckPlugin(context, pluginCheckItem, pluginClass);
            }
            return executeSDKCheckPlugin(context.toSpiContext(), pluginCheckItem, pluginClass);
        } catch (Throwable e) {
            // Any Throwable, including the interface-mismatch error above and reflection failures,
            // is logged and rethrown as a KDBizException carrying only the message. In execute it
            // surfaces as an ExecutionException with the generic error text.
            LOG.error("execute plugin check item failed:" + e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Works through reflection on method names, so this class refers to neither the SDK plugin
     * type nor its result type.
     */
    CheckExecutionResult.CheckResultWrapper executeSDKCheckPlugin(
            Object context,
            CheckItemDetail pluginCheckItem,
            Class<?> pluginClass) throws Throwable {
        // The plugin is created anew for each run; only its class is cached.
        Object plugin = TypesContainer.createInstance(pluginClass);
        // getDeclaredMethod matches only an execute declared on the plugin class itself, with a
        // parameter type exactly equal to the context's runtime class. An inherited execute is not
        // found and raises NoSuchMethodException.
        Object checkResult = invokeMethod(plugin, "execute", new Object[]{context}, context.getClass());
        // A null result is an error, not a pass.
        if (Objects.isNull(checkResult)) {
            LOG.error(String.format("check item plugin return null, check item detail: %s, context: %s", pluginCheckItem.toString(), context.toString()));
            throw new KDBizException(String.format(ResManager.loadKDString("插件-%1$s(%2$s) 返回空结果", "ClosePeriodCheckExecutor_100",
                    "fi-bd-opplugin"), pluginCheckItem.getPluginAlias(), pluginCheckItem.getPluginQualifiedName()));
        }
        // Non-empty online view id and query params from the plugin overwrite the fields on
        // pluginCheckItem, which the result and the check log then carry.
        String onlineViewId = (String) invokeMethod(checkResult, "getOnlineViewId");
        if (StringUtils.isNotEmpty(onlineViewId)) {
            pluginCheckItem.setOnlineViewId(onlineViewId);
        }
        String onlineQueryParams = (String) invokeMethod(checkResult, "getOnlineQueryParams");
        if (StringUtils.isNotEmpty(onlineQueryParams)) {
            pluginCheckItem.setCheckCondition(onlineQueryParams);
        }
        // Each getter is looked up on the result object's own class, with the same declared-method
        // rule as execute.
        boolean isSuccess = (boolean) invokeMethod(checkResult, "getIsSuccess");
        List<String> messages = (List<String>) invokeMethod(checkResult, "getMessages");
        // Messages are joined with newlines. A null or empty list gives an empty message.
        CheckExecutionResult.CheckResultWrapper resultWrapper = new CheckExecutionResult.CheckResultWrapper(
                pluginCheckItem,
                isSuccess ? ExecuteStatus.PASS : ExecuteStatus.FAIL,
                CollectionUtils.isEmpty(messages) ? "" : kd.bos.dataentity.utils.StringUtils.join(messages.toArray(), "\n"));
        // 设置单据id过滤条件
        resultWrapper.setOnlineViewId(onlineViewId);
        if (StringUtils.isNotEmpty(onlineQueryParams)) {
            // The plugin's query params must be a serialized QFilter, which becomes the single
            // bill filter on the result.
            resultWrapper.setBillFilters(new QFilter[]{QFilter.fromSerializedString(onlineQueryParams)});
        }
        // Logs org, period and plugin params through reflective getters on the SDK context.
        LOG.info(String.format("execute_plugin_check_item done[%s], status: %s on org: %s, period: %s with params: %s",
                pluginCheckItem.getName(),
                resultWrapper.getExecuteStatus().name(),
                invokeMethod(context, "getOrgId"),
                invokeMethod(context, "getPeriodId"),
                invokeMethod(context, "getPluginDefineParams")));
        // 链路追踪id
        resultWrapper.setExecutionTraceId(RequestContext.get().getTraceId());
        return resultWrapper;
    }

    /**
     * Typed counterpart of executeSDKCheckPlugin, with the same null check, field overrides,
     * status mapping and filter handling, but calling the plugin interface directly.
     */
    private CheckExecutionResult.CheckResultWrapper executeCheckPlugin(CheckContext context,
                                                                       CheckItemDetail pluginCheckItem,
                                                                       Class<?> pluginClass) throws Throwable {
        // A new plugin object is created for every execution.
        IClosePeriodCheckPlugin plugin = (IClosePeriodCheckPlugin) TypesContainer.createInstance(pluginClass);
        // A null result is rejected just below.
        CheckResult checkResult = plugin.execute(context);
        if (Objects.isNull(checkResult)) {
            LOG.error(String.format("check item plugin return null, check item detail: %s, context: %s", pluginCheckItem.toString(), context.toString()));
            throw new KDBizException(String.format(ResManager.loadKDString("插件-%1$s(%2$s) 返回空结果", "ClosePeriodCheckExecutor_100",
                    "fi-bd-opplugin"), pluginCheckItem.getPluginAlias(), pluginCheckItem.getPluginQualifiedName()));
        }
        // Non-empty values from the plugin replace the check item's online view id and condition,
        // as in the SDK path.
        if (StringUtils.isNotEmpty(checkResult.getOnlineViewId())) {
            pluginCheckItem.setOnlineViewId(checkResult.getOnlineViewId());
        }
        if (StringUtils.isNotEmpty(checkResult.getOnlineQueryParams())) {
            pluginCheckItem.setCheckCondition(checkResult.getOnlineQueryParams());
        }
        // An isSuccess of true maps to PASS, and anything else to FAIL.
        CheckExecutionResult.CheckResultWrapper resultWrapper = new CheckExecutionResult.CheckResultWrapper(
                pluginCheckItem,
                checkResult.getIsSuccess() ? ExecuteStatus.PASS : ExecuteStatus.FAIL,
                CollectionUtils.isEmpty(checkResult.getMessages()) ? "" : kd.bos.dataentity.utils.StringUtils.join(checkResult.getMessages().toArray(), "\n"));
        // 设置单据id过滤条件
        resultWrapper.setOnlineViewId(checkResult.getOnlineViewId());
        // Parsed only when present, so a plugin without query params leaves the bill filters
        // unset.
        if (StringUtils.isNotEmpty(checkResult.getOnlineQueryParams())) {
            resultWrapper.setBillFilters(new QFilter[]{QFilter.fromSerializedString(checkResult.getOnlineQueryParams())});
        }
        // Logs org, period and plugin parameters for each plugin run.
        LOG.info(String.format("execute_plugin_check_item done[%s], status: %s on org: %s, period: %s with params: %s",
                pluginCheckItem.getName(),
                resultWrapper.getExecuteStatus().name(),
                context.getOrgId(),
                context.getPeriodId(),
                context.getPluginDefineParams()));
        // 链路追踪id
        resultWrapper.setExecutionTraceId(RequestContext.get().getTraceId());
        // The result also carries the current trace id.
        return resultWrapper;
    }

    /**
     * 获取期末检查项
     */
    public static List<CheckItemDetail> queryCheckItemList(String bizAppId, String subBizAppCode, Long orgId, Boolean isEffective) {
        // The query parameter is sent in its toString form. isEffective may be null, as
        // isCheckItemEnable passes, in which case no effectiveness value is set.
        CheckItemQueryParam param = new CheckItemQueryParam();
        param.setBizAppId(bizAppId);
        param.setEffective(isEffective);
        param.setOrgId(orgId);
        param.setSubbizAppCode(subBizAppCode);
        // Calls queryCheckItems on the check-item service of the fcm app in the "fi" cloud. The
        // reply is a JSON string.
        String result = (String) DispatchServiceHelper.invokeBizService(
                "fi",
                CHECK_ITEM_PROVIDER_APP,
                CHECK_ITEM_SERVICE_NAME,
                "queryCheckItems",
                new Object[]{param.toString()});
        // An empty reply raises an error instead of returning an empty list.
        return parseCheckItemList(result);
    }

    /**
     * Sends the ids as a JSON array string.
     */
    private List<CheckItemDetail> queryCheckItemByIds(List<Long> ids) {
        String idsString;
        try {
            idsString = JSONUtils.toString(ids);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            // A serialization failure is reported as a system error, not a business error.
            throw new KDException(BosErrorCode.systemError, e);
        }
        // Calls listCheckItemsByIdList on the same remote service.
        String result = (String) DispatchServiceHelper.invokeBizService(
                "fi",
                CHECK_ITEM_PROVIDER_APP,
                CHECK_ITEM_SERVICE_NAME,
                "listCheckItemsByIdList",
                new Object[]{idsString});
        if (StringUtils.isEmpty(result)) {
            String errMsg = ResManager.loadKDString("期末检查项列表获取返回为空：",
                    "ClosePeriodService_3", "fi-fcm-common");
            LOG.error(errMsg);
            throw new KDBizException(errMsg);
        }
        return parseCheckItemList(result);
    }

    /**
     * Expects a JSON array of CheckItemDetail. Empty input and JSON parsing failures both become
     * KDBizException. The IOException itself is not attached to the log entry.
     */
    private static List<CheckItemDetail> parseCheckItemList(String queryResult) {
        if (StringUtils.isEmpty(queryResult)) {
            String errMsg = ResManager.loadKDString("期末检查项列表获取返回为空：",
                    "ClosePeriodService_3", "fi-fcm-common");
            LOG.error(errMsg);
            throw new KDBizException(errMsg);
        }
        try {
            // The list type is fixed by the element class passed to the parser.
            return (List<CheckItemDetail>) JSONUtils.cast(queryResult, List.class, CheckItemDetail.class);
        } catch (IOException e) {
            String errMsg = ResManager.loadKDString("期末检查项列表获取失败。",
                    "ClosePeriodService_1", "fi-fcm-common");
            LOG.error(errMsg);
            throw new KDBizException(errMsg);
        }
    }


    /**
     * 保存结账检查项执行日志
     *
     * @param executionParam  检查项检查参数
     * @param executionResult 检查项检查结果
     */
    private void writeCheckLog(CheckItemExecutionParam executionParam, CheckExecutionResult executionResult) {
        // One timestamp and one bill number, "CIE" followed by the 17-digit yyyyMMddHHmmssSSS
        // time, are shared by every log row of a run.
        Date now = new Date();
        // 单据序列
        String serialNum = String.format("CIE%s", DateUtils.formatString(now, "yyyyMMddHHmmssSSS"));
        // 保存日志
        if (Objects.nonNull(executionResult) && !CollectionUtils.isEmpty(executionResult.getItemCheckResultList())) {
            // Any failure while building or saving the rows is only logged, so the check result is
            // still returned.
            try {
                List<DynamicObject> checkLogDynamicObjs = executionResult.getItemCheckResultList().stream()
                        .map(x -> {
                            // Creates one fcm_checklog row per item result.
                            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fcm_checklog");
                            // Every row of the run gets the same billno.
                            dynamicObject.set("billno", serialNum);
                            // 检查项id/编码/名称
                            dynamicObject.set("checkitemid", x.getCheckItem().getId());
                            // Check-item id, number and name come from the item stored on the
                            // result.
                            dynamicObject.set("checkitemcode", x.getCheckItem().getNumber());
                            dynamicObject.set("checkitemname", x.getCheckItem().getName());
                            // 建议类型
                            dynamicObject.set("suggesttype", x.getCheckItem().getSuggestType());
                            // 执行时间/修改时间
                            dynamicObject.set("createtime", now);
                            // Creation and modification times are the same instant.
                            dynamicObject.set("modifytime", now);
                            // 执行人
                            dynamicObject.set("executor", RequestContext.get().getUserId());
                            // 执行组织
                            dynamicObject.set("org", executionParam.getOrgId());
                            // 执行产品
                            dynamicObject.set("bizappid", executionParam.getBizAppId());
                            // 执行会计期间
                            dynamicObject.set("executionperiod", executionParam.getPeriodId());
                            // 子系统编码
                            dynamicObject.set("subbiztypeid", executionParam.getSubBizAppCode());
                            // 追踪id(主链路id+子链路id)
                            dynamicObject.set("executiontraceid", String.format("%s|%s", RequestContext.get().getTraceId(), x.getExecutionTraceId()));
                            // 检查项单据操作id
                            dynamicObject.set("operationid", executionParam.getOperationId());
                            // 结果
                            if (Objects.nonNull(x.getExecuteStatus())) {
                                // Status code is written only when a status exists, and a fail
                                // cause only when the status is not PASS and a message is present.
                                dynamicObject.set("result", x.getExecuteStatus().getCode());
                                if (ExecuteStatus.PASS != x.getExecuteStatus() && StringUtils.isNotEmpty(x.getErrMsg())) {
                                    // Keeps at most the first 50 characters; an 80-character
                                    // message is stored as its first 50.
                                    dynamicObject.set("failcause", x.getErrMsg().substring(0, Math.min(50, x.getErrMsg().length())));
                                }
                            }
                            // 单据状态
                            dynamicObject.set("billstatus", "A");
                            // The row is marked with status "A" before it is returned.
                            return dynamicObject;
                        })
                        .collect(Collectors.toList());
                // 保存
                try (TXHandle handle = TX.requiresNew()) {
                    // TX.requiresNew saves the rows in their own transaction, independent of any
                    // transaction the caller holds.
                    BusinessDataWriter.save(
                            EntityMetadataCache.getDataEntityType("fcm_checklog"),
                            checkLogDynamicObjs.toArray(new DynamicObject[checkLogDynamicObjs.size()]));
                }
            } catch (Exception e) {
                LOG.error("failed to log check item execution log:" + e.getMessage(), e);
            }
        }
    }

    /**
     * 构建过滤字段
     */
    private static List<Map<String, Object>> buildFilterColumns(MainEntityType entityType, String onlyHeadField) {
        // Only the string "true" (any case) restricts the columns to main-entity fields. Null or
        // blank, as both callers pass, includes entry fields.
        boolean isOnlyMainEntityField = false;
        if (!StringUtils.isBlank(onlyHeadField)) {
            isOnlyMainEntityField = Boolean.parseBoolean(onlyHeadField);
        }
        EntityTypeUtil helper = new EntityTypeUtil();
        // Each resulting column map supplies the "entityId", "fieldName" and "entryEntity" keys
        // that the filter builders read.
        List<FilterField> filterFields = helper.getFilterFields(true, entityType, isOnlyMainEntityField);
        List<Map<String, Object>> cols = new ArrayList(filterFields.size());
        for (FilterField filterField : filterFields) {
            // Converts each filter field into its column map.
            cols.add(filterField.createFilterColumn());
        }
        // Returns one map per filter field.
        return cols;
    }

    /**
     * 判断检查项是否启用
     *
     * @return 启用/不启用
     */
    public static boolean isCheckItemEnable(String bizAppCode, String subBizAppCode, Long orgId, String checkItemNumber) {
        // A blank item number is never considered enabled, and the remote service is not called.
        if (StringUtils.isEmpty(checkItemNumber)) {
            return false;
        }
        // Converts the app number to an app id and queries without an effectiveness filter, so the
        // local check below decides.
        List<CheckItemDetail> checkItemDetails = queryCheckItemList(
                BizAppServiceHelp.getAppIdByAppNumber(bizAppCode),
                subBizAppCode,
                orgId,
                null);
        // True when any returned item has the exact number and is effective.
        return checkItemDetails.stream()
                .anyMatch(x ->
                        checkItemNumber.equals(x.getNumber()) &&
                        x.getIsEffective());
    }

    /**
     * 获取单据参数数据
     *
     * @param billParamKey 参数编码
     * @return 特定参数编码对应参数值
     */
    protected long getBillParamVal(String billParamKey) {
        //获取缓存值
        String billParamValue = getValueFromCache(billParamKey);
        //获取租户值
        String tenantPropValue = System.getProperty(String.format("%s_%s", RequestContext.getOrCreate().getTenantId(), billParamKey));
        //获取系统变量
        int systemPropValue;
        // Precedence: the cached bill parameter, then the system property "<tenantId>_<key>", then
        // the system property "<key>". The default is 3600 s for the thread timeout and 60 s
        // otherwise. The plain system property is parsed even when a higher-priority value exists,
        // so a non-numeric value there throws.
        if (THREAD_CHECKITEM_TIME_OUT.equals(billParamKey)) {
            systemPropValue = Integer.parseInt(System.getProperty(billParamKey, "3600"));
        } else {
            systemPropValue = Integer.parseInt(System.getProperty(billParamKey, "60"));
        }
        // For example, with no bill parameter and no properties set, CHECKITEM_TIME_OUT resolves
        // to 60.
        return Objects.nonNull(billParamValue) ? Long.parseLong(billParamValue) : Objects.nonNull(tenantPropValue) ? Long.parseLong(tenantPropValue) : systemPropValue;
    }

    protected String getValueFromCache(String billParamKey) {
        // The cache key is scoped by tenant, so tenants do not share values.
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.BD_BILL_PARAM, RequestContext.getOrCreate().getTenantId(), billParamKey);
        String value = LocalCacheHelper.get(cacheKey, String.class);
        if (Objects.isNull(value)) {
            // On a miss, reads the parameter through FiBillParamUtil using defaultFilters (org 0
            // and a blank entity value). The result is cached either way, so a missing value is
            // not fetched again while the cache entry lives.
            value = FiBillParamUtil.getStringValue("83bfebc8000002ac", "83bfebc8000017ac", billParamKey, defaultFilters, false);
            if (Objects.nonNull(value)) {
                LocalCacheHelper.put(cacheKey, value);
            } else {
                LocalCacheHelper.put(cacheKey, INVALID_PARAM_KEY);
            }
        } else {
            // The cached sentinel is turned back into null, so callers fall through to the
            // property-based defaults.
            if (INVALID_PARAM_KEY.equals(value)) {
                value = null;
            }
        }
        // Logs each lookup with its resolved value.
        LOG.info("get bill param: key = " + billParamKey + " value = " + value);
        return value;
    }

    /**
     * Checks only the interfaces the class declares itself, by case-insensitive name. Interfaces
     * inherited from a superclass or extended by another interface are not found.
     */
    boolean isImplementSDKIClosePeriodCheckPlugin(Class<?> pluginClass) {
        Class<?>[] interfaces = pluginClass.getInterfaces();
        for (Class<?> iface : interfaces) {
            if (iface.getName().equalsIgnoreCase("kd.sdk.fi.fcm.extpoint.checkitem.IClosePeriodCheckPlugin")) {
                return true;
            }
        }
        return false;
    }

    Object invokeMethod(Object obj, String methodName) throws Throwable {
        // Returns only a public or non-public method declared directly on the runtime class, with
        // no parameters.
        Method method = obj.getClass().getDeclaredMethod(methodName);
        // An exception thrown by the target reaches the caller wrapped in
        // InvocationTargetException.
        return method.invoke(obj);
    }

    Object invokeMethod(Object obj, String methodName, Object[] args, Class<?>... parameterTypes) throws Throwable {
        // Parameter types must match the declared signature exactly, and args are passed in the
        // same order.
        Method method = obj.getClass().getDeclaredMethod(methodName, parameterTypes);
        // Runs the method on obj and returns its value, boxed when the method returns a primitive.
        return method.invoke(obj, args);
    }
}
