/*
 * Runs misc-portal-menu.json with different host_permission grant lists and checks the returned
 * map from app bgc to the menu ids hidden.
 */
package kd.bos.ext.fi.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Budget menus hidden from a user without the permissions behind them. */
class BgcPortalAppMenuExtServiceTest {

    /**
     * Replaces the file's host_permission rows with the given grants, so each run sees only those.
     */
    private static String run(String grants) {
        JSONObject job = HostJobFiles.read("misc-portal-menu.json");
        job.getJSONObject("data").put("host_permission", JSONArray.parseArray(grants));
        return HostJob.run(job);
    }

    @Test
    void theMappingListHidesWithoutPermissionAndItsParentWhenNoSiblingIsLeft() {
        String out = HostJob.run(HostJobFiles.read("misc-portal-menu.json"));
        assertTrue(out.contains("returned {\"bgc\":[\"05VPCQQR9VFY\"]}"), out);
        // With only a grant for user 1002 on eb_controldimlist, a second menu is hidden as well.
        String none = run("[{\"user\": 1002, \"app\": \"bgc\", \"entity\": \"eb_controldimlist\", \"permitem\": \"47150e89000000ac\", \"org\": 0}]");
        assertTrue(none.contains("returned {\"bgc\":[\"05VPCQQR9VFY\",\"05VP3K51SGFM\"]}"), none);
        // A grant for user 1001 on eb_dimmaterulelist at org 100 leaves nothing hidden, so the map
        // is empty.
        String permitted = run("[{\"user\": 1001, \"app\": \"bgc\", \"entity\": \"eb_dimmaterulelist\", \"permitem\": \"47150e89000000ac\", \"org\": 100}]");
        assertTrue(permitted.contains("returned {}"), permitted);
    }
}
