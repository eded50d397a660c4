/*
 * Forwards an org, an account table and a period id to VerifyStatisticsService of the "ict" app in
 * cloud "fi", and returns its string reply unchanged.
 */
package kd.bos.ext.fi.mservice;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

@SdkPlugin(name = "查询对账结果接口")
@SdkPublic
public class VerifyStatisticsServiceExecutorSdk {

    public static String getVerifyStatistics(long orgId, long accountTableId, long periodId) {
        return (String) DispatchServiceHelper.invokeBizService("fi", "ict", "VerifyStatisticsService",
                "getVerifyStatistics", new Object[]{orgId, accountTableId, periodId});
    }
}
