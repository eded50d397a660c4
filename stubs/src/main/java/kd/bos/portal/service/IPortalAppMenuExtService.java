// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.portal.service;

import java.util.Map;
import java.util.Set;

/** Asked by the portal which menus of the apps to hide from a user. */
public interface IPortalAppMenuExtService {

    /** The menus to hide, by app id, among the menus of the apps given. */
    Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap);
}
