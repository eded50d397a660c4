/*
 * Decides which budget-portal menu entries to hide. When the current user has neither all-org
 * permission nor any permitted org for the dimension-mapping form, the dimension-mapping menu is
 * hidden in each app whose menu set contains it. Its parent control-model-setting menu is hidden
 * as well unless the user has permission on at least one of the other child forms. The result maps
 * app id to the menu ids to hide; apps that need no change are absent.
 */
package kd.bos.ext.fi.plugin;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.portal.service.IPortalAppMenuExtService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 预算管理首页菜单树扩展类
 *
 */
public class BgcPortalAppMenuExtService implements IPortalAppMenuExtService {

    private static final String CONTROL_MODEL_SETTING_MENU = "05VP3K51SGFM";

    private static final String DIM_MAPPING_LIST = "05VPCQQR9VFY";

    /**
     * Menu id to form id for the other children of the control-model-setting menu;
     * hasOtherVisibleChild reads only the form ids.
     */
    private static final Map<String, String> CONTROL_MODEL_SETTING_CHILDREN =
            ImmutableMap.of("05VP=C/EIWZZ", "eb_versioncontrollist",
                    "05VPIBK82LS6", "eb_rulecontrollist",
                    "05VPLIND50GJ", "eb_dimmembermappinglist",
                    "0GAUY/GWSI=Y", "eb_centralized_lists",
                    "1033360292769530880", "eb_controldimlist");

    @Override
    public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap) {
        Map<String, Set<String>> map = new HashMap<>();
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "bgc", "eb_dimmaterulelist", "47150e89000000ac");
        // If the user has any org permission here, an empty map is returned and nothing is hidden.
        if (!permOrgResult.hasAllOrgPerm() && permOrgResult.getHasPermOrgs().isEmpty()) {
            appIdAndMenuIdMap.forEach((appId, menuIds) -> {
                if (menuIds.contains(DIM_MAPPING_LIST)) {
                    Set<String> hideMenuIds = new HashSet<>();
                    hideMenuIds.add(DIM_MAPPING_LIST);
                    if (!hasOtherVisibleChild()) {
                        hideMenuIds.add(CONTROL_MODEL_SETTING_MENU);
                    }
                    map.put(appId, hideMenuIds);
                }
            });
        }
        return map;
    }

    private boolean hasOtherVisibleChild() {
        for (String formId : CONTROL_MODEL_SETTING_CHILDREN.values()) {
            HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "bgc", formId, "47150e89000000ac");
            if (permOrgResult.hasAllOrgPerm() || !permOrgResult.getHasPermOrgs().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
