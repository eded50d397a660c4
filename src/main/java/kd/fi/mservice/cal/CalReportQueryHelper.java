/*
 * Runs the inventory summary and stock-age report queries remotely. Each method sends its
 * parameter object to CalNewReportQueryService, which returns a cache key rather than rows. The
 * key is then resolved through Algo's cache and turned into a local DataSet, so both steps must
 * happen in this order.
 */
package kd.fi.mservice.cal;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.mservice.cal.param.StockAgeReportQueryParam;
import kd.fi.mservice.cal.param.StockGatherSumQueryParam;
import kd.sdk.annotation.SdkService;

/**
 * @todo: 存货汇总表及库龄报表查询
 */

@SdkService(name = "存货报表查询")
public class CalReportQueryHelper {
    public static DataSet queryStockSumReport(StockGatherSumQueryParam param) {
        String key = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalNewReportQueryService", "queryStockGatherReport", new Object[]{param});
        // The DataSet is built under an Algo context named after this class; the same conversion
        // is repeated in queryStockAgeReport.
        return Algo.getCacheDataSet(key).toDataSet(Algo.create(CalReportQueryHelper.class.getName()), true);
    }

    public static DataSet queryStockAgeReport(StockAgeReportQueryParam param) {
        String key = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalNewReportQueryService", "queryStockAgeReport", new Object[]{param});
        return Algo.getCacheDataSet(key).toDataSet(Algo.create(CalReportQueryHelper.class.getName()), true);
    }

}
