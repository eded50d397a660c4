/*
 * Forwards a JSON string to ICALCheck4FCMService's getCalSettleStatus in the fi/cal app and
 * returns the reply cast to String.
 */
package kd.fi.mservice.cal;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

@SdkService(name = "给集团智慧月结提供服务")
public class Cal4FCMServiceHelper {
    public static String getCalSettleStatus(String dataJson){
        return (String) DispatchServiceHelper.invokeBizService("fi", "cal","ICALCheck4FCMService",  "getCalSettleStatus", new Object[]{dataJson});
    }
}
