/*
 * Fetches internal-transaction balance amounts. It sends the query param as a JSON string to
 * fi/ict "AcctAmtService" and decodes the Base64-serialized reply into a list of row maps.
 */
package kd.bos.ext.fi.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ict.mservice.param.AcctAmtQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 内部交易余额表取数接口
 */
@SdkPublic
@SdkPlugin(name = "\u5185\u90e8\u4ea4\u6613\u4f59\u989d\u8868\u53d6\u6570\u63a5\u53e3")
public class AcctAmtServiceSdk {

    private static final Log log = LogFactory.getLog(AcctAmtServiceSdk.class);

    /**
     * 内部交易余额取数
     * 
     * @param queryParam 查询条件
     * @return List
     */
    public static List<Map<String, Object>> getAcctAmount(AcctAmtQueryParam queryParam) {
        if (queryParam == null) {
            throw new KDBizException("Invalid parameter, please check.");
        }
        // Starts as an empty list so an empty or null reply returns an empty list, not null.
        List<Map<String, Object>> data = new ArrayList<>(1);
        try {
            String result = (String) DispatchServiceHelper.invokeBizService("fi", "ict", "AcctAmtService", "getAcctAmt",
                    new Object[] {JSONUtils.toString(queryParam)});
            if (StringUtils.isNotEmpty(result)) {
                data = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(result);
            }
        } catch (Exception ex) {
            log.error("===Get account amount failed=== " + ex.getMessage(), ex);
            throw new KDBizException("Get account amount failed, please check.");
        }
        return data;
    }

}
