/*
 * Forwards user and department lookups to a remote fi/er service. One method returns a map of user
 * details for a user id, and the other returns a single long for a department id.
 */
package kd.fi.mservice.er.contract;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

@SdkService(name = "查询人员、公司信息服务")
public class ContactIscServiceHelper {

    /**
     * Private constants, so the service can only be reached through this class's two methods.
     */
    private static final String CHECK_SERVICE = "ContactIscServiceImpl";

    private static final String GET_USER_INFO = "getUserInfo";

    private static final String GET_USER_COMPNYINFO = "getUserCompnyInfo";

    /**
     * 根据用户id查询对应人员、公司、账号信息
     *
     * @param userid 用户id
     * @return 查询结果信息
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getUserInfo(long userid) {
        // The primitive userid is autoboxed to Long when placed in the Object array.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "er", CHECK_SERVICE, GET_USER_INFO, new Object[]{userid});
    }

    public static long getUserCompnyInfo(long deptId) {
        // Casting the Object reply to long unboxes it, so a null reply throws NullPointerException
        // and a reply that is not a Long throws ClassCastException.
        return (long) DispatchServiceHelper.invokeBizService("fi", "er", CHECK_SERVICE, GET_USER_COMPNYINFO, new Object[]{deptId});

    }


}
