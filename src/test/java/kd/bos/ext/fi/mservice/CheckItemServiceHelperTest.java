/*
 * Builds a job from closeperiod-check-item-enable.json with three canned replies from the fcm
 * CheckItemMService, runs it only to install them, then calls CheckItemServiceHelper directly.
 * DispatchServiceHelper.getCalls records each dispatch, showing how each argument is sent: the
 * query parameter and the id list as JSON text, and the app id as a plain number.
 */
package kd.bos.ext.fi.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.ext.fi.fcm.mservice.CheckItemQueryParam;
import kd.bos.servicehelper.DispatchServiceHelper;

/** The check item service of the close monitoring app, called by other apps. */
class CheckItemServiceHelperTest {

    @Test
    void theServiceAnswersAreReadIntoItemsAndSettings() throws Exception {
        JSONObject job = HostJobFiles.read("closeperiod-check-item-enable.json");
        JSONObject items = job.getJSONArray("replies").getJSONObject(0);
        // Copies the first reply under the listCheckItemsByIdList method, so both queries are
        // answered with the same items.
        job.getJSONArray("replies").add(JSONObject.parseObject(items.toJSONString().replace("queryCheckItems", "listCheckItemsByIdList")));
        // The setting reply is JSON text inside a JSON string, hence the double escaping.
        job.getJSONArray("replies").add(JSONObject.parseObject("{\"cloud\": \"fi\", \"app\": \"fcm\", \"service\": \"CheckItemMService\","
                + " \"method\": \"queryAppAccountSettingByAppId\", \"reply\": \"{\\\"accountEntity\\\": \\\"gl_accountbook\\\", \\\"accountType\\\": \\\"booktype\\\"}\"}"));
        job.remove("call");
        HostJob.run(job);

        CheckItemQueryParam param = new CheckItemQueryParam();
        param.setBizAppId("APP-AR");
        List<CheckItemDetail> queried = CheckItemServiceHelper.queryCheckItems(param);
        assertEquals("AR-CK-04", queried.get(1).getNumber());
        // The second queried item, AR-CK-04, is expected to be not effective.
        assertFalse(queried.get(1).getIsEffective());
        assertEquals(2, CheckItemServiceHelper.listCheckItemsByIdList(Arrays.asList(41L, 44L)).size());
        assertEquals("booktype", CheckItemServiceHelper.queryAppAccountSettingByAppId(7L).getAccountType());
        // The recorded calls appear in the order of the three helper calls above.
        assertEquals(Arrays.asList("fi/fcm/CheckItemMService/queryCheckItems[\"{\\\"bizAppId\\\":\\\"APP-AR\\\"}\"]",
                "fi/fcm/CheckItemMService/listCheckItemsByIdList[\"[41, 44]\"]",
                "fi/fcm/CheckItemMService/queryAppAccountSettingByAppId[7]"), DispatchServiceHelper.getCalls());
    }
}
