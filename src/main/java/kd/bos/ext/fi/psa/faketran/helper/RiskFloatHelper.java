/*
 * Fetches risk data for a floating panel from FakeTransWarnRpcService in three ways: by risk
 * record id, by one business bill, or by control type for a set of bills. The queryRiskErrorData
 * call takes three positional slots: risk record ids, entity number and bill ids. Each caller
 * fills only the slots it uses and passes null in the rest. As in PsaRiskTradeWarnHelper, a
 * SERVICE_NOT_FOUND error is logged and gives an empty default, and any other KDBizException is
 * rethrown.
 */
package kd.bos.ext.fi.psa.faketran.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.ext.servicehelper.BizDispatchServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 风控浮层
 */
public class RiskFloatHelper {
    /**
     * The logger is registered under PsaRiskTradeWarnHelper's class, so messages from here appear
     * under that name.
     */
    private static Log logger = LogFactory.getLog(PsaRiskTradeWarnHelper.class);

    /**
     * 根据id查询浮层详情
     * @param errorDataId 风险数据id
     * @return 浮层详情
     */
    public static Map<String, Object> queryRiskErrorDataById(Long errorDataId) {
        Map<String, Object> result = new HashMap<>(10);
        try {
            // Only the id slot is filled; the first row of the reply is taken, and an empty or
            // null reply leaves the empty map.
            List<Map<String, Object>> riskErrorDataList = (List<Map<String, Object>>) BizDispatchServiceHelper.invokeBizService(true, "fi", "psa", "FakeTransWarnRpcService", "queryRiskErrorData", new Object[]{Collections.singletonList(errorDataId), null, null});
            if (CollectionUtils.isNotEmpty(riskErrorDataList)) {
                result = riskErrorDataList.get(0);
            }
        } catch (KDBizException e) {
            String code = e.getErrorCode().getCode();
            if(BizDispatchServiceHelper.SERVICE_NOT_FOUND.equals(code)){
                logger.error(e.getErrorCode().getMessage());
            }else{
                throw e;
            }
        }
        return result;
    }

    /**
     * 根据业务单据id查询浮层详情
     * @param billId 单据id
     * @param entityNumber 单据标识
     * @return 浮层详情
     */
    public static Map<String, Object> queryRiskErrorData(Long billId, String entityNumber) {
        Map<String, Object> result = new HashMap<>(10);
        try {
            // Only the entity number and bill id slots are filled, with the bill id wrapped in a
            // one-element list.
            List<Map<String, Object>> riskErrorDataList = (List<Map<String, Object>>) BizDispatchServiceHelper.invokeBizService(true, "fi", "psa", "FakeTransWarnRpcService", "queryRiskErrorData", new Object[]{null, entityNumber, Collections.singletonList(billId)});
            if (CollectionUtils.isNotEmpty(riskErrorDataList)) {
                // Keeps the first row whose billId equals the argument under Long.equals, so a
                // value stored as another numeric type does not match and an empty map is
                // returned.
                result = riskErrorDataList.stream().
                        filter(riskErrorData -> billId.equals(riskErrorData.get("billId"))).
                        findFirst().orElse(new HashMap<>(0));
            }
        } catch (KDBizException e) {
            String code = e.getErrorCode().getCode();
            if(BizDispatchServiceHelper.SERVICE_NOT_FOUND.equals(code)){
                logger.error(e.getErrorCode().getMessage());
            }else{
                throw e;
            }
        }
        return result;
    }

    /**
     * 按控制类型查询命中风险策略的单据
     * @param formId 单据标识
     * @param billIds 单据id
     * @param ctrlType 控制类型
     * @return 风险单据数据
     */
    public static List<Map<String, Object>> getErrorBill(String formId, Set<Long> billIds, String ctrlType){
        List<Map<String, Object>> result = new ArrayList<>(10);
        try {
            // The set is copied into an ArrayList for the call; the service reply replaces the
            // empty default and may itself be null.
            result = (List<Map<String, Object>>) BizDispatchServiceHelper.invokeBizService(true, "fi", "psa", "FakeTransWarnRpcService", "queryErrorPolicy", new Object[]{ctrlType,formId, new ArrayList<>(billIds)});
        } catch (KDBizException e) {
            String code = e.getErrorCode().getCode();
            if(BizDispatchServiceHelper.SERVICE_NOT_FOUND.equals(code)){
                logger.error(e.getErrorCode().getMessage());
            }else{
                throw e;
            }
        }
        // Still the empty list when the service was not found.
        return result;
    }
}
