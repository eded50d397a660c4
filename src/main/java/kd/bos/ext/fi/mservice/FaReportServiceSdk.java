/*
 * Thin pass-through wrappers over fixed-asset report services in the fi/fa app. Each method sends
 * the caller's query map unchanged as the only argument and casts the reply. Most methods cast the
 * reply to a raw List, and one casts it to a DataSet.
 */
package kd.bos.ext.fi.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>FA域报表接口</p>
 */
@SdkPublic
@SdkPlugin(name = "FaReportServiceSdk")
public class FaReportServiceSdk {

    /**
     * 查询资产卡片列表
     * @param queryParam 查询参数
     * @return 资产卡片列表
     */
    public static List<Map<String, Object>> queryAssetCard(Map<String, Object> queryParam) {
        Object result = DispatchServiceHelper.invokeBizService("fi", "fa", "FaCardListService", "queryAssetCard", new Object[]{queryParam});
        // The raw List cast does not check element types, so a reply whose elements are not maps
        // fails only when the caller reads them, and a null reply returns null.
        return (List)result;
    }

    /**
     * 资产卡片折旧预测查询接口
     *
     * @param queryParam 查询参数
     * @return 查询结果
     */
    public static List<Map<String, Object>> queryCardDepreForecast(Map<String, Object> queryParam) {
        // The depreciation forecast uses the same service as queryAssetCard but a different method
        // name.
        Object result = DispatchServiceHelper.invokeBizService("fi", "fa", "FaCardListService", "queryCardDepreForecast", new Object[]{queryParam});
        return (List)result;
    }


    /**
     * 折旧报表取数接口
     *
     * @param queryParam 查询参数
     * @return 查询结果
     */
    public static List<Map<String, Object>> queryCardDepreciationReport(Map<String, Object> queryParam) {
        // The depreciation report calls the generic "query" method of its own service.
        Object result = DispatchServiceHelper.invokeBizService("fi", "fa", "FaDepreciationRptQueryService", "query", new Object[]{queryParam});
        return (List)result;
    }

    /**
     * 摊余成本报表取数接口
     *
     * @param queryParam 查询参数
     * @return 查询结果
     */
    public static List<Map<String, Object>> queryFaAmortisedCostReport(Map<String, Object> queryParam) {
        // The reply is returned unchecked, in the same way as the other list queries.
        Object result = DispatchServiceHelper.invokeBizService("fi", "fa", "FaAmortisedCostReportService", "queryFaAmortisedCostReport", new Object[]{queryParam});
        return (List)result;
    }

    /**
     * 中间值变化报表取数接口，返回数据集
     *
     * @param queryParam 查询参数
     * @return 数据集
     */
    public static DataSet queryFaMediateValueChgReport(Map<String, Object> queryParam) {
        // The reply must be a DataSet or the cast throws ClassCastException.
        Object result = DispatchServiceHelper.invokeBizService("fi", "fa", "FaRptMediateQueryServiceImpl", "getDataSet", new Object[]{queryParam});
        return (DataSet)result;
    }
    /**
     * 中间值变化报表取数接口，返回Map列表
     *
     * @param queryParam 查询参数
     * @return 查询结果
     */
    public static List<Map<String, Object>> queryFaMediateValueChgReport2(Map<String, Object> queryParam) {
        // This uses the same service and query map as queryFaMediateValueChgReport, but the
        // getDataMap method returns the rows as maps instead of a DataSet.
        Object result = DispatchServiceHelper.invokeBizService("fi", "fa", "FaRptMediateQueryServiceImpl", "getDataMap", new Object[]{queryParam});
        return (List)result;
    }
}
