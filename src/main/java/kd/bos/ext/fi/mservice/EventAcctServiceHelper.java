/*
 * Forwards bill ids for an entity to fi/ai services, either to delete their subledger entries or
 * to build subledger and general-ledger vouchers. Both methods turn the optional string map into a
 * JSON string with fastjson and send it along with the entity name and the ids.
 */
package kd.bos.ext.fi.mservice;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 事件处理与交互服务
 */
@SdkPublic
public class EventAcctServiceHelper {

    /**
     * 根据单据id删除对应的明细账数据。
     *
     * @param entityName       单据实体标识
     * @param billIds          业务单据ID
     * @param OperationParams  其他参数，为空时按空参数处理
     * @return 执行结果
     */
    public static String deleteSubledger(String entityName,
            Set<Long> billIds, Map<String, String> OperationParams) {
        // A null map is replaced by an empty one, so the remote side gets the JSON object {} when
        // no options are given.
        if (OperationParams == null) {
            OperationParams = new HashMap<String, String>(2);
        }
        String paramJsonStr = JSON.toJSONString(OperationParams);

        // The bill id set is passed as given, with no null or empty check here.
        return (String) DispatchServiceHelper
                .invokeBizService("fi", "ai", "IDeleteAcctJEService", "deleteAcctJE",
                        new Object[] {entityName, billIds, paramJsonStr});
    }

    /**
     * 生成明细账及总账凭证。
     *
     * @param entityName       单据实体标识
     * @param billIds          业务单据ID
     * @param OperationParams  其他参数，为空时按空参数处理
     * @return 执行结果
     */
    public static String buildSubledgerAndGLVoucher(String entityName,
            Collection<Long> billIds, Map<String, String> OperationParams) {
        // The same null handling applies here, so the build service also receives {} when no
        // options are given.
        if (OperationParams == null) {
            OperationParams = new HashMap<String, String>(2);
        }
        String paramJsonStr = JSON.toJSONString(OperationParams);

        // The bill id collection may be any Collection, unlike the Set that deleteSubledger
        // requires.
        return (String) DispatchServiceHelper
                .invokeBizService("fi", "ai", "IBuildXLAAndGLService", "buildXLAAndGL",
                        new Object[] {entityName, billIds, paramJsonStr});
    }

}
