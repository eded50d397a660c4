/*
 * Exposes general-ledger queries and operations as static SDK calls. Each call is dispatched
 * through DispatchServiceHelper.invokeBizService to cloud "fi", app APP_NUM, a named service and a
 * named method. Most methods first check their input and, when it is missing, return null or false
 * or throw a KDBizException. They then pass parameters as a JSON string, a map or plain arguments.
 * Replies are either JSON strings parsed into maps, lists or CommonResult, or objects that are
 * cast directly. The only shared state is the logger and the app code, so the calls can be made in
 * any order.
 */
package kd.bos.ext.fi.mservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.gl.mservice.enums.TaxReportType;
import kd.bos.ext.fi.gl.mservice.param.AccountBookRes;
import kd.bos.ext.fi.gl.mservice.param.AgingQueryParam;
import kd.bos.ext.fi.gl.mservice.param.AgingServiceResult;
import kd.bos.ext.fi.gl.mservice.param.BalanceQueryParam;
import kd.bos.ext.fi.gl.mservice.param.CashflowQueryParam;
import kd.bos.ext.fi.gl.mservice.param.CheckItemExecutionParam;
import kd.bos.ext.fi.gl.mservice.param.CommonResult;
import kd.bos.ext.fi.gl.mservice.param.DetailBalanceQueryParam;
import kd.bos.ext.fi.gl.mservice.param.FinancialBooksQueryParam;
import kd.bos.ext.fi.gl.mservice.param.GLKpiReportQueryParam;
import kd.bos.ext.fi.gl.mservice.param.RecalLogParam;
import kd.bos.ext.fi.gl.mservice.param.ReciprocalInitEndParam;
import kd.bos.ext.fi.gl.mservice.param.TaxReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkService;

/**
 * Stateless holder for the static gateway methods. Nothing is instantiated or cached between
 * calls.
 */
@SdkService(name = "总账报表查询微服务接口")
public class GLMaserviceSdkHelper {

    /**
     * Used only by the aging and balance methods, when their parameter cannot be turned into JSON,
     * and by printExcLog.
     */
    private final static Log logger = LogFactory.getLog(GLMaserviceSdkHelper.class);
    /**
     * APP编码
     **/
    private static final String APP_NUM = "gl";

    /**
     * Returns null for a null param. Otherwise it sends the param as JSON to AgingService.getAging
     * and parses the JSON reply into a CommonResult.
     */
    public static CommonResult<AgingServiceResult> getAging(AgingQueryParam param) {
        // Default answer when the service replies with null or an empty string: a success result
        // wrapping an empty AgingServiceResult, rather than null.
        CommonResult<AgingServiceResult> res = CommonResult.success(new AgingServiceResult());
        String paramStr = null;
        if (param == null) {
            return null;
        }
        try {
            // Unlike the other aging and balance methods, this one calls JSONUtils.toString with a
            // second argument of true. A failure is logged with the param's toString and then
            // handed to printExcLog.
            paramStr = JSONUtils.toString(param, true);
        } catch (Exception e) {
            logger.error("getAging_param=== {}", param.toString());
            printExcLog(e, "getAging");
            throw new KDBizException("parameter transferTo error, please check.");
        }
        String result = (String) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "AgingService", "getAging", new Object[]{paramStr});
        // Only a non-empty reply replaces the default, so an empty reply still yields the success
        // placeholder built above.
        if (!StringUtils.isEmpty(result)) {
            res = SerializationUtils.fromJsonString(result, CommonResult.class);
        }
        return res;
    }

    /**
     * Same flow as getAging, but it calls AgingService.getSegAging and uses the one-argument
     * JSONUtils.toString. A conversion failure is reported to printExcLog under the name
     * "getAging".
     */
    public static CommonResult<AgingServiceResult> getSegAging(AgingQueryParam param) {

        if (param == null) {
            return null;
        }
        CommonResult<AgingServiceResult> res = CommonResult.success(new AgingServiceResult());
        String paramStr = null;
        try {
            paramStr = JSONUtils.toString(param);
        } catch (Exception e) {
            logger.error("getSegAging_param=== {}", param.toString());
            printExcLog(e, "getAging");
            throw new KDBizException("parameter transferTo error, please check.");
        }

        String result = (String) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "AgingService", "getSegAging", new Object[]{paramStr});
        if (!StringUtils.isEmpty(result)) {
            res = SerializationUtils.fromJsonString(result, CommonResult.class);
        }
        return res;
    }

    /**
     * Same flow as getSegAging, targeting AgingService.getMultiCurrencyAging. Its failure log and
     * printExcLog label both use this method's own name.
     */
    public static CommonResult<AgingServiceResult> getMultiCurrencyAging(AgingQueryParam param) {

        if (param == null) {
            return null;
        }

        CommonResult<AgingServiceResult> res = CommonResult.success(new AgingServiceResult());
        String paramStr = null;
        try {
            paramStr = JSONUtils.toString(param);
        } catch (Exception e) {
            logger.error("getMultiCurrencyAging_param=== {}", param.toString());
            printExcLog(e, "getMultiCurrencyAging");
            throw new KDBizException("parameter transferTo error, please check.");
        }

        String result = (String) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "AgingService", "getMultiCurrencyAging", new Object[]{paramStr});
        if (!StringUtils.isEmpty(result)) {
            res = SerializationUtils.fromJsonString(result, CommonResult.class);
        }
        return res;
    }

    /**
     * Sends the param as JSON to BalanceService.getBalance and returns the reply parsed as a map.
     * A null param gives null.
     */
    public static Map<String, Object> getBalance(BalanceQueryParam param) {
        if (param == null) {
            return null;
        }
        // The result stays this empty map unless the reply holds data, so callers get an empty map
        // rather than null when there is nothing to return.
        Map<String, Object> resultMap = new HashMap<>(1);
        String paramStr = null;
        try {
            paramStr = JSONUtils.toString(param);
        } catch (Exception e) {
            logger.error("getBalance_param=== {}", param.toString());
            printExcLog(e, "getMultiCurrencyAging");
            throw new KDBizException("parameter transferTo error, please check.");
        }
        String result = (String) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "BalanceService", "getBalance", new Object[]{paramStr});
        // A reply of exactly "[]" is treated the same as an empty reply, so an empty JSON array is
        // never parsed as a Map.
        if (!StringUtils.isEmpty(result) && !"[]".equals(result)) {
            resultMap = SerializationUtils.fromJsonString(result, Map.class);
        }
        return resultMap;
    }

    /**
     * 获取现金流量统计结果
     *
     * @param param
     * @return
     */
    public static List<Map<String, Object>> getCashFlowAmount(CashflowQueryParam param) {
        // A null param gives null. A JSON conversion failure becomes a localized KDBizException,
        // with no call to the logger.
        if (param == null) {
            return null;
        }
        // Stays null when CashflowService replies with an empty string. Otherwise the JSON reply
        // is parsed into a list of maps.
        List<Map<String, Object>> result = null;
        String paramStr = null;
        try {
            paramStr = JSONUtils.toString(param);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("获取对账统计结果异常，请查看日志。", "CashflowQuerySdk_0", "bos-ext-fi"));
        }
        String res = (String) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "CashflowService", "getCashFlowAmount", new Object[]{paramStr});
        if (!StringUtils.isEmpty(res)) {
            result = SerializationUtils.fromJsonString(res, List.class);
        }
        return result;
    }

    /**
     * 获取科目余额
     *
     * @param param
     * @return
     */
    public static Map<String, Object> getDetailBalance(DetailBalanceQueryParam param) {
        // A null param gives null. A conversion failure throws a localized KDBizException, and an
        // empty reply from DetailBalanceService also leaves the result null.
        if (param == null) {
            return null;
        }

        Map<String, Object> data = null;
        String paramStr;
        try {
            paramStr = JSONUtils.toString(param);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("获取科目余额异常，请查看日志。", "VerifyStatisticsServiceExecutorSdk_1", "bos-ext-fi"));
        }

        String res = (String) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "DetailBalanceService", "getDetailBalance", new Object[]{paramStr});
        if (!StringUtils.isEmpty(res)) {
            data = (Map<String, Object>) SerializationUtils.fromJsonString(res, Map.class);
        }
        return data;
    }

    /**
     * 记录余额或者现金流量统计表的增量刷新日志
     */
    public static void recalBalanceAndCashflowLog(RecalLogParam param) {
        // Fire-and-forget: a null param does nothing. Otherwise the JSON form of the param is sent
        // and any reply is ignored.
        if (param == null) {
            return;
        }

        String paramStr = SerializationUtils.toJsonString(param);
        DispatchServiceHelper.invokeBizService("fi", APP_NUM, "DetailBalanceService", "recalBalanceAndCashflowLog", new Object[]{paramStr});
    }

    /**
     * 获取FDA预制指标值
     *
     * @param param
     * @return
     */
    public static Map<String, Map<String, Object>> getGLKpiCalcValues(GLKpiReportQueryParam param) {
        // Returns null for a null param and for the TAXSHOW report type. Only other report types
        // reach FdaKpiService.getKpi.
        if (param == null || param.getReportTypeCode() == TaxReportType.TAXSHOW) {
            return null;
        }

        Map<String, Map<String, Object>> resultMap = null;
        // Only the first period id in iteration order is sent, so getPeriodIds must contain at
        // least one element or iterator().next() throws NoSuchElementException. The other values
        // are passed as separate arguments, not as JSON.
        String res = (String) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "FdaKpiService", "getKpi",
                new Object[]{param.getOrgIds(), param.getOrgViewId(), param.getAcctBookTypeId(), param.getAcctTableId(),
        param.getPeriodTypeId(), param.getPeriodIds().iterator().next(), param.getAmtPrecision()});
        if (!StringUtils.isEmpty(res)) {
            resultMap = SerializationUtils.fromJsonString(res, Map.class);
        }
        return resultMap;
    }

    /**
     * 获取报表项目值
     *
     * @param param
     * @return
     */
    public static Map<Long, List<List<BigDecimal>>> getReportItemCalcValues(GLKpiReportQueryParam param) {
        // A null param gives null. Otherwise the service's reply object is returned as-is under an
        // unchecked cast.
        if (param == null) {
            return null;
        }

        // Unlike getGLKpiCalcValues, this call sends the report type code and the whole period
        // collection. The reply is used without any JSON parsing.
        return (Map) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "FdaKpiService", "getReportItemValues",
                new Object[]{param.getReportTypeCode(), param.getOrgIds(), param.getOrgViewId(), param.getAcctBookTypeId(),
                        param.getAcctTableId(), param.getPeriodTypeId(), param.getPeriodIds(), param.getAmtPrecision()});
    }

    public static Map<Long, Map<String, Object>> parseAssgrpIdToNumber(Collection<Long> assgrpIds) {
        // A null or empty id collection gives null without a remote call. Otherwise the ids go to
        // AssgrpService.parseAssgrp and its map is returned unchanged.
        if (CollectionUtils.isEmpty(assgrpIds)) {
            return null;
        }

        return (Map) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "AssgrpService", "parseAssgrp",
                new Object[]{assgrpIds});
    }

    /**
     * 根据opKey进行 关闭初始化现金流量or反关闭初始化现金流量
     */
    public static Map<String, Object> cashFlowBatchCloseInit(String opKey, List<Long> orgs, long bookTypeId) {
        // An empty opKey, an empty org list or a book type id of 0 each make the call return null
        // before anything is dispatched.
        if (StringUtils.isEmpty(opKey) || CollectionUtils.isEmpty(orgs) || bookTypeId == 0) {
            return null;
        }

        // Only the two opKeys "closeinitcashflow" and "anticloseinitcashflow" are forwarded. Any
        // other value returns null.
        if (!Objects.equals("closeinitcashflow", opKey) && !Objects.equals("anticloseinitcashflow", opKey)) {
            return null;
        }

        return (Map) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "CashFlowInitService", "batchInit",
                new Object[]{opKey, orgs, bookTypeId});
    }

    /**
     * 会计期间分类变更预置凭证编号
     */
    public static boolean accDesignatePreSet(long orgId, long bookTypeId, Date startDate, Date endDate) {
        // A zero org or book type id, or a missing date, gives false without contacting the
        // service. Otherwise the service's reply is cast to Boolean and unboxed.
        if (orgId == 0 || bookTypeId == 0 || startDate == null || endDate == null) {
            return false;
        }

        return (Boolean) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "CashflowDesignService", "preset",
                new Object[]{orgId, bookTypeId, startDate, endDate});
    }

    /**
     * 现金流量分类变更预置凭证编号
     */
    public static boolean cfDesignatePreset(long orgId, long bookTypeId, Date startDate, Date endDate) {
        // Same checks and reply handling as accDesignatePreSet, but it calls
        // CashflowDesignService.presetCf instead of preset.
        if (orgId == 0 || bookTypeId == 0 || startDate == null || endDate == null) {
            return false;
        }

        return (Boolean) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "CashflowDesignService", "presetCf",
                new Object[]{orgId, bookTypeId, startDate, endDate});
    }

    /**
     * 执行结账检查项
     */
    public static String checkoutItems(CheckItemExecutionParam param) {

        // A null param gives null, and a conversion failure throws a localized KDBizException.
        // Otherwise the service's string reply is returned without parsing.
        if (param == null) {
            return null;
        }

        String paramStr = null;
        try {
            paramStr = JSONUtils.toString(param);
        } catch (Exception e) {
            throw new KDBizException(
                    ResManager.loadKDString("结账检查项服务执行异常，请查看日志。", "VerifyStatisticsServiceExecutorSdk_0", "bos-ext-fi"));
        }
        return (String) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "CheckItemExecuteCallBackService",
                "executeCheckItems", new Object[]{paramStr});

    }

    /**
     * 获取常用辅助信息
     *
     * @return
     */
    public static List<Map<String, Object>> getAllCommonAssistInfo() {

        // Takes no input and sends an empty argument array. The reply is returned as a list under
        // a raw cast.
        return (List) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "CommonAssistService",
                "getCommonAssist", new Object[0]);
    }

    /**
     * 按照条件 过滤 获取财务账簿
     *
     * @param param
     * @return
     */
    public static List<AccountBookRes> queryAccountBooks(FinancialBooksQueryParam param) {
        if (param == null) {
            return null;
        }
        // The default is an empty list, so a null or empty reply still gives the caller a list.
        List<AccountBookRes> resList = new ArrayList<>();
        // The four query fields are passed as a map object, not as a JSON string, to
        // FinancialBooksService.queryAccountBooks.
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("appNum", param.getAppNum());
        paramMap.put("orgIds", param.getOrgIds());
        paramMap.put("bookTypeId", param.getBookTypeId());
        paramMap.put("periodTypeId", param.getPeriodTypeId());

        String res = (String) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "FinancialBooksService", "queryAccountBooks", new Object[]{paramMap});
        // With no response the caller gets an empty list. Otherwise each element of the JSON array
        // becomes an AccountBookRes.
        if (!StringUtils.isEmpty(res)) {
            resList = JSONArray.parseArray(res, AccountBookRes.class);
        }
        return resList;
    }

    /**
     * this function is to check the book has been closed or not
     * @param orgs
     * @param bookType
     * @param year
     * @param period
     * @return
     */
    public static Map<String, Boolean> queryAcctBookCheckStatus(List<String> orgs, String bookType,
                                                         String year, String period) {
        // Any empty org list, book type, year or period gives null without a remote call. The year
        // is checked with the dataentity StringUtils.
        if (CollectionUtils.isEmpty(orgs)
                || StringUtils.isEmpty(bookType)
                || kd.bos.dataentity.utils.StringUtils.isEmpty(year)
                || StringUtils.isEmpty(period)) {
            return null;
        }

        return (Map) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "GLAccountBookService", "isAccountBookCloseBatch",
                new Object[]{orgs, bookType, year, period});
    }

    /**
     * A zero org or book type id, or a missing date, gives false. Otherwise the Boolean reply from
     * GLSysParamQueryService is unboxed.
     */
    public static boolean enableCFOriginalCurrency(long orgId, long bookTypeId, Date bookDate) {
        if (orgId == 0 || bookTypeId == 0 || bookDate == null) {
            return false;
        }

        return (Boolean) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "GLSysParamQueryService", "enableCFOriginalCurrency",
                new Object[]{orgId, bookTypeId, bookDate});
    }

    /**
     * 获取非初始化时 ， 账簿下会计科目当前余额SDK
     *
     * @param bookId         核算账簿
     * @param accountTableId 会计科目表
     * @param needEndInit    是否期末初始化
     * @return
     */
    public static List<JSONObject> getAcctCurrentInitData(long bookId, long accountTableId, boolean needEndInit) {
        // There is no input check here. The list starts empty and is returned as-is when the
        // service replies with nothing.
        List<JSONObject> resultList = new ArrayList<>(8);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("bookId", bookId);
        paramMap.put("accountTableId", accountTableId);
        paramMap.put("needEndInit", needEndInit);

        // The three arguments are packed into one map and serialized with the dataentity
        // SerializationUtils before being sent.
        String paramMapStr = kd.bos.dataentity.serialization.SerializationUtils.toJsonString(paramMap);
        String result = (String) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "ReciprocalInitEndInitService",
                "getAcctCurrentData", new Object[]{paramMapStr});

        // A non-empty reply is parsed as a JSON list, and its elements are treated as JSONObject
        // under an unchecked cast.
        if (!StringUtils.isEmpty(result)) {
            resultList = (List<JSONObject>) SerializationUtils.fromJsonString(result, List.class);
        }

        return resultList;
    }

    /**
     * 执行批量初始化 当前余额 ，生成期初 调整单
     *
     * @param params 初期初始化期末查询参数
     * @return
     */
    public static JSONArray executeInitCurrentBalance(Set<ReciprocalInitEndParam> params) {
        // An empty or null set gives null. Otherwise each param becomes a map with the keys
        // bookId, accountTableId and needEndInit.
        if (CollectionUtils.isEmpty(params)) {
            return null;
        }

        List<Map<String, Object>> paramList = new ArrayList<>(8);
        for (ReciprocalInitEndParam param : params) {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("bookId", param.getBookId());
            paramMap.put("accountTableId", param.getAccountTableId());
            paramMap.put("needEndInit", param.isNeedEndInit());
            paramList.add(paramMap);
        }

        // With an empty reply the caller gets this empty JSONArray rather than null.
        JSONArray response = new JSONArray();
        // The list of maps is serialized with the portal SerializationUtils and sent as a single
        // string to ReciprocalInitEndInitService.initCurrentBalance.
        String paramMapStr = SerializationUtils.toJsonString(paramList);
        String result = (String) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "ReciprocalInitEndInitService",
                "initCurrentBalance", new Object[]{paramMapStr});

        if (kd.bos.ext.fi.util.StringUtils.isNotEmpty(result)) {
            response = SerializationUtils.fromJsonString(result, JSONArray.class);
        }

        return response;
    }

    /**
     * 执行批量反初始化 当前余额 ，生成期初 调整单
     *
     * @param params 反初始化期末查询参数
     * @return
     */
    public static JSONArray executeUnInitCurrentBalance(Set<ReciprocalInitEndParam> params) {
        // Mirrors executeInitCurrentBalance: null on empty input, and one three-key map per param.
        if (CollectionUtils.isEmpty(params)) {
            return null;
        }

        List<Map<String, Object>> paramList = new ArrayList<>(8);
        for (ReciprocalInitEndParam param : params) {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("bookId", param.getBookId());
            paramMap.put("accountTableId", param.getAccountTableId());
            paramMap.put("needEndInit", param.isNeedEndInit());
            paramList.add(paramMap);
        }

        // Same reply handling as the init call: an empty JSONArray is returned unless the
        // unInitCurrentBalance reply has text.
        JSONArray response = new JSONArray();
        // The payload is serialized here with the dataentity SerializationUtils, not the portal
        // one.
        String paramMapStr = kd.bos.dataentity.serialization.SerializationUtils.toJsonString(paramList);
        String result = (String) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "ReciprocalInitEndInitService",
                "unInitCurrentBalance", new Object[]{paramMapStr});

        if (kd.bos.ext.fi.util.StringUtils.isNotEmpty(result)) {
            response = SerializationUtils.fromJsonString(result, JSONArray.class);
        }

        return response;
    }

    /**
     * 获取涉税表收入类项目金额
     *
     * @param bookTypeId    账簿类型ID
     * @param accTableId    科目表ID
     * @param periodId      期间ID
     * @param taxProjectIds 涉税表项目ID
     * @return 表头项目金额
     */
    public static Map<Long, List<BigDecimal>> getIncomeProjectAmount(long orgId, long orgViewId, long bookTypeId,
                                                                     long accTableId, long periodId, long[] taxProjectIds) {
        // Throws a KDBizException instead of returning null when any id other than accTableId is 0
        // or the project id array is null or empty.
        if (orgId == 0 || orgViewId == 0 || bookTypeId == 0 || periodId == 0 ||
                taxProjectIds == null || taxProjectIds.length == 0) {
            throw new KDBizException("Invalid parameter, please check.");
        }

        // The fixed last argument "gl_income" selects the income variant of
        // TaxReportService.getTaxReportAmount. The reply map is returned under a raw cast.
        return (Map) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "TaxReportService",
                "getTaxReportAmount", new Object[]{orgId, orgViewId, bookTypeId, accTableId, periodId, taxProjectIds, "gl_income"});
    }

    /**
     * 获取利润表项目值
     *
     * @param params        涉税表项目信息
     * @param taxTypeFormId 涉税表类型
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getProfitReportAmountByRule(Set<TaxReportQueryParam> params, String taxTypeFormId) {
        // An empty or null set, or an empty form id, gives null.
        if (CollectionUtils.isEmpty(params) || StringUtils.isEmpty(taxTypeFormId)) {
            return null;
        }

        // 构造参数
        List<Map<String, Object>> taxReportBeans = new ArrayList<>(8);
        // Each query becomes one map with seven fields, and the whole list is sent with the form
        // id as plain arguments rather than JSON.
        for (TaxReportQueryParam param : params) {
            Map<String, Object> taxReportBean = new HashMap<>(8);
            taxReportBean.put("org", param.getOrg());
            taxReportBean.put("periodDate", param.getPeriodDate());
            taxReportBean.put("orgView", param.getOrgView());
            taxReportBean.put("bookType", param.getBookType());
            taxReportBean.put("accTable", param.getAccTable());
            taxReportBean.put("periodType", param.getPeriodType());
            taxReportBean.put("taxProjects", param.getTaxProjects());

            taxReportBeans.add(taxReportBean);
        }

        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "TaxReportService",
                "getTaxReportAmountByRule", new Object[]{taxReportBeans, taxTypeFormId});
    }

    /**
     * 筛选出已经过核对的凭证
     *
     * @param voucherIds 凭证ID
     * @return
     */
    public static Set<Long> getCheckedVoucherIds(Collection<Long> voucherIds) {
        // An empty or null id collection throws a KDBizException rather than returning null.
        // Otherwise the reply is cast to a set of ids.
        if (CollectionUtils.isEmpty(voucherIds)) {
            throw new KDBizException("Invalid parameter, please check.");
        }

        return (Set<Long>) DispatchServiceHelper.invokeBizService("fi", APP_NUM, "VoucherStatusMService",
                "getCheckedVoucherIds", new Object[]{voucherIds});
    }

    /**
     * Logs the method name, the exception message and the stack trace, then throws a
     * KDBizException. Control never returns to the caller.
     */
    protected static void printExcLog(Exception e, String methodName) {
        logger.error("===" + methodName + "====" + e.getMessage(), e);
        throw new KDBizException("Invalid parameter, please check.");
    }

}
