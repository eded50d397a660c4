/*
 * Reads the voucher-query permission switch from the cached application parameters of the root org
 * and, when the switch is off, marks a form, wizard or list show parameter as already permitted.
 */
package kd.bos.ext.fi.ai;

import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class FahPermissionUtil {
    // 启用凭证查询权限控制
    public static final String VALIDATE_VCH_QUERY_PERM = "validatevchqueryperm";

    private static Boolean getValidateVchQueryPerm() {

        AppParam appParam = new AppParam();
        appParam.setAppId("2FMS=8GUFGGN");
        appParam.setViewType("10");
        appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        Object validatePerm = SystemParamServiceHelper.loadAppParameterFromCache(appParam, VALIDATE_VCH_QUERY_PERM);
        // A missing parameter counts as FALSE, so permission checks are bypassed unless the switch
        // is set; a stored non-Boolean value would fail the cast.
        return null != validatePerm ? (Boolean) validatePerm : Boolean.FALSE;
    }

    /**
     * 如果关闭凭证查询权限控制，那么权限校验时， 直接通过
     *
     * @param showParameter 弹出框，类型可能是表单、向导、列表
     */
    public static void setIgnorePermissionIfFlagEnabled(FormShowParameter showParameter) {
        if (null != showParameter) {
            // The check-right app id is set on every non-null parameter, whether or not the switch
            // is off.
            showParameter.setCustomParam("checkRightAppId", "gl");
            if (Boolean.FALSE.equals(getValidateVchQueryPerm())) {
                showParameter.setHasRight(true);
                if (showParameter instanceof ListShowParameter) {
                    // bos 为列表，根据此参数过滤
                    showParameter.getCustomParams().put("IgnoreViewPermission", "true");
                }
            }
        }
    }
}
