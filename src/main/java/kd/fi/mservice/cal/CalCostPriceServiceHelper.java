/*
 * Two static pass-throughs that send a nested price-parameter map to CalCostPriceService in the
 * fi/cal app and cast the reply back to the same map type.
 */
package kd.fi.mservice.cal;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * @todo: 取成本价
 */
@SdkService(name = "外部系统取成本价")
public class CalCostPriceServiceHelper {
    public static Map<Object, Map<String, Object>> getPrice4ExtSys(Map<Object, Map<String, Object>> pricePara) {
        // Unlike getPrice, this call adds the constant "J" as the first argument, so the remote
        // method receives two parameters.
        return (Map<Object, Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "cal","CalCostPriceService",  "getPrice4ExtSys", new Object[]{"J", pricePara});
    }

    public static Map<Object, Map<String, Object>> getPrice(Map<Object, Map<String, Object>> pricePara) {
        return (Map<Object, Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "cal","CalCostPriceService",  "getPrice", new Object[]{pricePara});
    }
}
