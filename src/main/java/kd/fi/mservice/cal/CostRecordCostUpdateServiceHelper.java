/*
 * Routes cost-record cost updates to the fi/cal app in two ways. The static methods and the two
 * check methods call business services synchronously and return their replies. The two ByIsm
 * methods instead put logId, timestamp and the data into a CommonParam and submit it through
 * ECServiceHelper, returning a fixed reply. The check and ByIsm methods are instance methods, so
 * callers need an object of this class for them.
 */
package kd.fi.mservice.cal;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * @Description 更新单据成本记录明细的实际成本
 */
@SdkService(name = "更新成本记录的实际成本")
public class CostRecordCostUpdateServiceHelper {
    public static Map<Long, String> updateCostRecordCost(List<Map<String, Object>> param) {
        // The public name differs from the remote method: this calls updateCostByCostSubElement.
        return (Map<Long, String>) DispatchServiceHelper.invokeBizService("fi", "cal", "CostRecordCostUpdateService",  "updateCostByCostSubElement", new Object[]{param});
    }

    public static void updateCostRecordCostBySumAmt(List<Map<String, Object>> param) {
        // Targets MaterialCostUpdateService rather than CostRecordCostUpdateService, and discards
        // whatever the remote call returns.
        DispatchServiceHelper.invokeBizService("fi", "cal","MaterialCostUpdateService",  "updateMaterialCost", new Object[]{param});
    }

    /**
     * @Description 同步提供给物料明细成本集成方式回冲成本前的校验接口
     */
    public String checkCostRecordUpdateValidate(Map<String, Map<String, Set<Long>>> param) {
        return (String) DispatchServiceHelper.invokeBizService("fi", "cal","CostRecordCostUpdateService",  "checkCostRecordUpdateValidate", new Object[]{param});
    }

    /**
     * @Description 异步队列提供给物料明细成本集成方式回冲成本的接口
     */
    public String updateCostRecordCostByIsm(Long logId, Long timestamp, Map<String, List<Map<String, Object>>> param) {
        // The data map goes in under executeData, next to logId and timestamp, so the executed
        // service receives all three in one parameter object.
        CommonParam commonParam = new CommonParam();
        commonParam.put("logId", logId);
        commonParam.put("timestamp", timestamp);
        commonParam.put("executeData", param);
        ECServiceHelper.execute("ism_price_retake",
                "ism_cost_update",
                "fi", "cal",
                "IsmCostRecordUpdateECService",
                commonParam
        );
        // This constant code-200 reply is returned whenever execute returns normally, whatever
        // happens to the submitted work later; an exception from execute propagates instead.
        return "{\"code\":200}";
    }

    /**
     * @Description 同步提供给盈利中心明细成本集成方式回冲成本前的校验接口
     */
    public String checkProfitCostReUpdateValidate(Map<String, Map<String, Set<Long>>> param) {
        return (String) DispatchServiceHelper.invokeBizService("fi", "cal","ProfitCenterRePriceService",  "checkProfitCostReUpdateValidate", new Object[]{param});
    }

    /**
     * @description 提供给盈利中心明细成本集成方式回冲核算结果的异步接口
     */
    public String updateProfitCostReCostByIsm(Long logId, Long timestamp, Map<String, List<Map<String, Object>>> param) {
        // Same packing and constant reply as updateCostRecordCostByIsm, but with the profit-center
        // identifiers and IsmProfitCostRecordUpdateECService.
        CommonParam commonParam = new CommonParam();
        commonParam.put("logId", logId);
        commonParam.put("timestamp", timestamp);
        commonParam.put("executeData", param);
        ECServiceHelper.execute("ism_profitprice_retake",
                "ism_profitcost_update",
                "fi", "cal",
                "IsmProfitCostRecordUpdateECService",
                commonParam
        );
        return "{\"code\":200}";
    }


}
