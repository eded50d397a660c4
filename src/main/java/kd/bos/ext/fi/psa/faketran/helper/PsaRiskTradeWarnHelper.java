/*
 * Wraps calls to two remote services in the fi/psa app, FakeTransWarnRpcService and
 * FakeTransScreenRpcService, made through BizDispatchServiceHelper with the first flag set to
 * true. Every method handles errors the same way. A KDBizException with code SERVICE_NOT_FOUND is
 * logged and swallowed, so an absent service falls back to a default: an empty map, false,
 * nothing, or null. Any other KDBizException is rethrown, and other exception types are not caught
 * here.
 */
package kd.bos.ext.fi.psa.faketran.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.ext.servicehelper.BizDispatchServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 风险交易预警与风控校验服务调用
 */
public class PsaRiskTradeWarnHelper {
    private static Log logger = LogFactory.getLog(PsaRiskTradeWarnHelper.class);

    /**
     * 查询单据操作的风险交易预警配置，服务不存在时返回空结果
     * @param entityNumber 单据标识
     * @param operateKey 操作标识
     * @return 预警配置
     */
    public static Map<String, Object> getRiskTradeWarn(String entityNumber, String operateKey) {
        // Default returned when the service is absent; otherwise the service reply replaces it,
        // and that reply may itself be null.
        Map<String, Object> result = new HashMap<>(10);
        try {
            result = (Map<String, Object>) BizDispatchServiceHelper.invokeBizService(true, "fi", "psa", "FakeTransWarnRpcService", "queryRiskTradeWarn", new Object[]{entityNumber, operateKey});
        } catch (KDBizException e) {
            String code = e.getErrorCode().getCode();
            // Only the not-found code is tolerated; every other error code reaches the caller.
            if(BizDispatchServiceHelper.SERVICE_NOT_FOUND.equals(code)){
                logger.error(e.getErrorCode().getMessage());
            }else{
                throw e;
            }
        }
        return result;
    }

    /**
     * 校验单据是否启用风险交易预警
     * @param entityNumber 单据标识
     * @return 是否启用
     */
    public static boolean enableRiskTradeWarn(String entityNumber) {
        try {
            // Same query as getRiskTradeWarn, with an empty string as the operate key.
            Map<String, Object> riskTradeWarnMap = (Map<String, Object>) BizDispatchServiceHelper.invokeBizService(true, "fi", "psa", "FakeTransWarnRpcService", "queryRiskTradeWarn", new Object[]{entityNumber, ""});
            if (riskTradeWarnMap == null) {
                return false;
            }
            // A reply with no enable entry counts as disabled.
            return (Boolean) riskTradeWarnMap.getOrDefault("enable", false);
        } catch (KDBizException e) {
            String code = e.getErrorCode().getCode();
            if(BizDispatchServiceHelper.SERVICE_NOT_FOUND.equals(code)){
                logger.error(e.getErrorCode().getMessage());
            }else{
                throw e;
            }
        }
        // Reached only after a swallowed not-found error.
        return false;
    }

    /**
     * 【风控-交易】同步风控校验
     * @param entityNumber 单据标识
     * @param billIds 单据id
     */
    public static void riskScreening(String entityNumber, List<Long> billIds) {
        try {
            // Any reply is discarded; only exceptions other than not-found reach the caller.
            BizDispatchServiceHelper.invokeBizService(true, "fi", "psa", "FakeTransScreenRpcService", "riskScreening", new Object[]{entityNumber, billIds});
        } catch (KDBizException e) {
            String code = e.getErrorCode().getCode();
            if(BizDispatchServiceHelper.SERVICE_NOT_FOUND.equals(code)){
                logger.error(e.getErrorCode().getMessage());
            }else{
                throw e;
            }
        }
    }

    /**
     * 【风控-交易】异步风控校验
     * @param entityNumber 单据标识
     * @param billIds 单据id
     */
    public static Long asyncRiskScreening(String entityNumber, List<Long> billIds) {
        try {
            // The service reply is returned as a Long without conversion.
            return (Long) BizDispatchServiceHelper.invokeBizService(true, "fi", "psa", "FakeTransScreenRpcService", "asyncRiskScreening", new Object[]{entityNumber, billIds});
        } catch (KDBizException e) {
            String code = e.getErrorCode().getCode();
            if(BizDispatchServiceHelper.SERVICE_NOT_FOUND.equals(code)){
                logger.error(e.getErrorCode().getMessage());
            }else{
                throw e;
            }
        }
        // Reached only when the service was not found.
        return null;
    }

}
