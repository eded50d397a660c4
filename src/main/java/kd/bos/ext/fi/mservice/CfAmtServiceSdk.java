/*
 * Queries internal-transaction cash-flow amounts from fi/ict "CfAmtService", and both entry points
 * call its "getCashFlowAmount" method with different argument lists. The summary call sends a JSON
 * param, decodes a Base64-serialized list of maps and wraps failures. The detail call sends five
 * raw arguments and returns the reply string as is.
 */
package kd.bos.ext.fi.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ict.mservice.param.CfAmtQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 内部交易现金流量接口
 */
@SdkPublic
@SdkPlugin(name = "\u5185\u90e8\u4ea4\u6613\u73b0\u91d1\u6d41\u91cf\u63a5\u53e3")
public class CfAmtServiceSdk {

    private static final Log log = LogFactory.getLog(CfAmtServiceSdk.class);

    /**
     * 内部交易现金流量汇总
     * 
     * @param param 查询条件
     * @return List
     */
    public static List<Map<String, Object>> getCashFlowAmount(CfAmtQueryParam param) {
        // A null param is rejected before any remote call.
        if (param == null) {
            throw new KDBizException("Invalid parameter, please check.");
        }
        // An empty or null reply leaves this empty list as the result.
        List<Map<String, Object>> data = new ArrayList<>(1);
        try {
            String result = (String) DispatchServiceHelper.invokeBizService("fi", "ict", "CfAmtService", "getCashFlowAmount",
                    new Object[] {JSONUtils.toString(param)});
            if (StringUtils.isNotEmpty(result)) {
                data = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(result);
            }
        } catch (Exception ex) {
            log.error("===Get cashflow amount failed=== " + ex.getMessage(), ex);
            throw new KDBizException("Get cashflow amount failed, please check.");
        }
        return data;
    }

    /**
     * 内部交易现金流量明细
     * 
     * @param orgId 核算组织
     * @param bookTypeId 账簿类型
     * @param periodId 期间
     * @param cfitemIds 现金流量项目
     * @param opOrgIds 对方组织
     * @return String
     */
    public static String getCashFlowDetailAmount(long orgId, long bookTypeId, long periodId, long[] cfitemIds, long[] opOrgIds) {
        // An id of 0 or a null array is rejected, but empty arrays pass, for example cfitemIds =
        // new long[0] reaches the remote call.
        if (orgId == 0 || bookTypeId == 0 || periodId == 0 || cfitemIds == null || opOrgIds == null) {
            throw new KDBizException("Invalid parameter, please check.");
        }
        // This call has no try/catch, so remote errors propagate unwrapped, and the reply string
        // is returned without decoding.
        return (String) DispatchServiceHelper.invokeBizService("fi", "ict", "CfAmtService", "getCashFlowAmount",
                new Object[] {orgId, bookTypeId, periodId, cfitemIds, opOrgIds});
    }
    
}
