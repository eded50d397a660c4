/*
 * Passes a common parameter map and a list of business-range maps to the calculateOutForResult
 * method of CalculateOutService in the fi/calx app, and returns the reply cast to a map.
 */
package kd.fi.mservice.cal;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

@SdkService(name = "出库核算")
public class CalculateOutServiceHelper {
    public static Map<Object, Object> calculateOut(Map<String, Object> commonParam, List<Map<String, Object>> bizRangeParam) {
        return (Map<Object, Object>) DispatchServiceHelper.invokeBizService("fi", "calx","CalculateOutService",  "calculateOutForResult", new Object[]{commonParam,bizRangeParam});
    }
}
