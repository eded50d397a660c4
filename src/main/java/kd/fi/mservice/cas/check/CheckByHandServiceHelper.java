/*
 * Static wrapper that sends manual reconciliation and its reversal to a remote service in the
 * fi/cas application through DispatchServiceHelper. Both methods call the same service name and
 * differ only in the method string. Each wraps its list as the single argument and casts the
 * untyped reply to a list of maps.
 */
package kd.fi.mservice.cas.check;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

@SdkService(name = "出纳手工对账服务")
public class CheckByHandServiceHelper {

    /**
     * These strings are passed verbatim as the service and method names at dispatch.
     */
    public static final String CHECK_SERVICE = "checkByHandService";
    public static final String CHECK_BY_HAND = "checkByHand";
    public static final String CHECK_REVERSE = "reverseCheck";

    /**
     * 手工对账
     *
     * @param checkList 待对账数据
     * @return 对账结果信息
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> checkByHand(List<Map<String, Object>> checkList) {
        // The list sits alone in the Object array, so the remote method gets it as one argument; a
        // null reply comes back as null because the cast does not check contents.
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "cas", CHECK_SERVICE, CHECK_BY_HAND, new Object[]{checkList});
    }

    /**
     * 手工反关联
     *
     * @param checkedList 待反关联数据
     * @return 反关联结果信息
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> reverseCheck(List<Map<String, Object>> checkedList) {
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "cas", CHECK_SERVICE, CHECK_REVERSE, new Object[]{checkedList});
    }

}
