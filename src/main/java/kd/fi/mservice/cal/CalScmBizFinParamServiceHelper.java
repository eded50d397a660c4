/*
 * Asks CalScmBizFinParamService in the fi/cal app to upgrade supply-chain business-finance
 * parameters, either by cost accounting book IDs or by organization IDs. Both methods follow one
 * pattern. The remote result is returned only if it is a Map. Any exception is logged as a warning
 * through the shared logger and replaced by an empty map, so callers get neither a thrown
 * exception from the remote call nor a null result.
 */
package kd.fi.mservice.cal;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * @todo: 供应链业财参数升级
 */
@SdkService(name = "供应链业财参数升级")
public class CalScmBizFinParamServiceHelper {
    private static final Log logger = LogFactory.getLog(CalScmBizFinParamServiceHelper.class);
    /**
     * 根据成本核算账簿数据来升级包括成本账簿等信息的供应链业财参数
     *
     * @param accountIds 成本核算账簿ID集合
     * @return 结果，key：账簿ID，value：处理结果：null或成功；失败原因
     */
    public static Map<Long, String> upgradeByCalAccount(List<Long> accountIds) {
        try {
            Object result = DispatchServiceHelper.invokeBizService("fi", "cal", "CalScmBizFinParamService",  "upgradeByCalAccount", new Object[]{accountIds});
            // A null or non-Map reply becomes Collections.emptyMap(), which is immutable; the cast
            // does not check the key or value types.
            return result instanceof Map ? (Map<Long, String>) result : Collections.emptyMap();
        } catch (Exception e) {
            logger.warn("业财参数日志 CalScmBizFinParamServiceHelper#upgradeByCalAccount: failed", e);
        }
        // Reached only after the catch, so a failed call and an empty result look the same to the
        // caller; only the log tells them apart.
        return Collections.emptyMap();
    }

    /**
     * 根据组织来升级业财参数
     *
     * @param orgIds 组织ID集合
     * @return 结果，key:组织ID，value：处理结果：null或成功；失败原因
     */
    public static Map<Long, String> upgradeByOrg(List<Long> orgIds) {
        try {
            Object result = DispatchServiceHelper.invokeBizService("fi", "cal", "CalScmBizFinParamService",  "upgradeByOrg", new Object[]{orgIds});
            // Same guard as upgradeByCalAccount: anything but a Map, null included, yields an
            // empty map.
            return result instanceof Map ? (Map<Long, String>) result : Collections.emptyMap();
        } catch (Exception e) {
            logger.warn("业财参数日志 CalScmBizFinParamServiceHelper#upgradeByOrg: failed", e);
        }
        return Collections.emptyMap();
    }
}
