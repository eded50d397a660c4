/*
 * Runs period-close host jobs for general-ledger, ap and ar books and for a licence check. It
 * asserts on fragments of the printed trace: validator runs, transaction phases, error and warning
 * lines, batch log rows, each book's period after the close and the check-item rows. Most tests
 * start from closeperiod-gl-close.json and change its data, replies, SQL tables, operation ids or
 * follow-up calls before running it. One test takes and frees DataMutex locks directly and
 * releases them in finally.
 */
package kd.bos.ext.fi.operation.closeperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;
import kd.bos.mutex.DataMutex;
import kd.bos.service.ServiceFactory;

/** The period close of a registered app's books. */
class ClosePeriodServiceTest {

    @BeforeEach
    void forgetEarlierLogs() {
        // Clears the calls ServiceFactory has recorded, so log calls from an earlier test do not
        // appear in the next one's output.
        ServiceFactory.getCalls().clear();
    }

    @Test
    void theRegisterOnTheClassNamesTheCloseEntitysBookTypeField() {
        String out = HostJob.run(HostJobFiles.read("closeperiod-ap-close.json"));
        // Only book 801 closes, and each log row carries the type name 应付账簿 taken through the
        // register's book type field, org 300 first, then org 200.
        assertTrue(out.contains("result success false, success ids [801]"), out);
        assertTrue(out.contains("[[ap_closeaccount 结账 org 300: 应付账簿: 期间“2024年3期”之后没有期间，不能结账。, "
                + "ap_closeaccount 结账 org 200: 应付账簿: 检查项“凭证已审核”未通过"), out);
    }

    @Test
    void booksThatPassMoveOnAndEachLogRowKeepsItsOwnChecks() {
        String out = HostJob.run(HostJobFiles.read("closeperiod-gl-close.json"));
        assertTrue(out.contains("Error on 503 from kd.bos.ext.fi.operation.closeperiod.validator.ReachPeriodValidator: 期间“2024年3期”之后没有期间，不能结账。"), out);
        // ReachPeriodValidator drops 503 before the transaction, so only 501 and 502 enter it, and
        // 502 then fails its check item inside.
        assertTrue(out.contains("validated: passed [501, 502], failed [503]\n  gl_accountbook.closeperiod: transaction begin [501, 502]"), out);
        assertTrue(out.contains("result success false, success ids [501], bill numbers {501:\"ZB-100\"}"), out);
        assertTrue(out.contains("  Error on 502: 检查项“凭证已审核”未通过：存在满足检查项配置条件的数据"), out);
        assertTrue(out.contains("gl_accountbook 结账 org 200: 主账簿: 检查项“凭证已审核”未通过：存在满足检查项配置条件的数据, "
                + "gl_accountbook 结账 org 100: 编号“ZB-100”，“结账”成功，操作前期间:“2024年1期” ，操作后期间: “2024年2期”。]"), out);
        // Each book number with its period after the run: ZB-100 moved on to 120240002, and the
        // others kept theirs.
        assertTrue(out.contains("  [\"ZB-100\",120240002]\n  [\"ZB-200\",120240001]\n  [\"ZB-300\",120240003]"), out);
        // One check-item row per org: org 100 passed with an empty message, org 200 failed 凭证已审核
        // with its detail, and org 300 has only the period message, with nulls in the item
        // columns.
        assertTrue(out.contains("  [100,120240001,\"2\",\"1\",\"\",\"凭证已审核\",\"1\",null]\n"
                + "  [200,120240001,\"3\",\"1\",\"检查项“凭证已审核”未通过：存在满足检查项配置条件的数据\",\"凭证已审核\",\"2\",\"存在满足检查项配置条件的数据\"]\n"
                + "  [300,120240003,\"3\",\"1\",\"期间“2024年3期”之后没有期间，不能结账。\",null,null,null]"), out);
    }

    @Test
    void aGlBookWithAnOpenedPeriodClosesThatPeriodAndStaysOnItsCurrentOne() {
        JSONObject job = HostJobFiles.read("closeperiod-gl-close.json");
        // Adding period 2023年12期 and marking it as opened for orgs 100 and 200 in
        // t_gl_openedperiod makes book 501 close that earlier period rather than its current one.
        job.getJSONObject("data").getJSONArray("bd_period").add(JSONObject.parseObject("{\"id\": 120230012, \"name\": \"2023年12期\","
                + " \"periodtype\": 1, \"begindate\": \"2023-12-01\", \"enddate\": \"2023-12-31\"}"));
        job.put("sql", JSONObject.parseObject("{\"t_gl_openedperiod\": [{\"forgid\": 100, \"fbooktypeid\": 1, \"fperiodid\": 120230012},"
                + " {\"forgid\": 200, \"fbooktypeid\": 1, \"fperiodid\": 120230012}]}"));
        job.getJSONObject("operation").put("ids", JSONArray.parseArray("[501]"));
        job.getJSONArray("then").add(JSONObject.parseObject("{\"query\": \"select forgid, fperiodid from t_gl_openedperiod\"}"));
        String out = HostJob.run(job);
        assertTrue(out.contains("“结账”成功，操作前期间:“2023年12期” ，操作后期间: “2024年1期”。"), out);
        // ZB-100 stays on 120240001, the period it was already on, because the close finished the
        // opened period.
        assertTrue(out.contains("  [\"ZB-100\",120240001]"), out);
        // Only the org 200 row remains, so the close removes just the opened period of the book it
        // closed.
        assertTrue(out.contains("query select forgid, fperiodid from t_gl_openedperiod\n  [200,120230012]\n"), out);
        assertTrue(out.contains("  [100,120230012,\"2\",\"1\",\"\",\"凭证已审核\",\"1\",null]"), out);
    }

    @Test
    void checksBeforeTheTransactionOnlySuggestWhenTheItemIsASuggestion() {
        JSONObject job = HostJobFiles.read("closeperiod-gl-close.json");
        // With validatebeforetx true, the check-item validator runs before the transaction. The
        // reply's suggestType is changed to "2", so 502's failed item only warns and both books
        // close.
        job.getJSONObject("data").getJSONArray("bd_accountbookregister").getJSONObject(0).put("validatebeforetx", true);
        JSONObject reply = job.getJSONArray("replies").getJSONObject(0);
        reply.put("reply", reply.getString("reply").replace("\"suggestType\": \"1\"", "\"suggestType\": \"2\""));
        job.getJSONObject("operation").put("ids", JSONArray.parseArray("[501, 502]"));
        String out = HostJob.run(job);
        assertTrue(out.contains("validator kd.bos.ext.fi.operation.closeperiod.validator.ClosePeriodCheckItemValidator on [501, 502]\n"
                + "  gl_accountbook.closeperiod: validated: passed [501, 502], failed []\n"
                + "  gl_accountbook.closeperiod: transaction begin [501, 502]\n"
                + "  gl_accountbook.closeperiod: executeOperate [501, 502]"), out);
        assertTrue(out.contains("result success true, success ids [501,502]"), out);
        assertTrue(out.contains("  Warning on 502: 检查项“凭证已审核”未通过：存在满足检查项配置条件的数据"), out);
        // Both books end on 120240002.
        assertTrue(out.contains("  [\"ZB-100\",120240002]\n  [\"ZB-200\",120240002]"), out);
    }

    @Test
    void aBookLockedElsewhereIsRefusedAndTheCloseFreesOnlyTheLocksItTook() {
        // Holds book 501's lock in group gl_closeperiod before the job runs, so the job finds it
        // taken.
        Map<String, Object> book501 = lock("501");
        DataMutex.create().batchRequire(List.of(book501));
        try {
            JSONObject job = HostJobFiles.read("closeperiod-gl-close.json");
            job.getJSONObject("operation").put("ids", JSONArray.parseArray("[501, 502]"));
            String out = HostJob.run(job);
            assertTrue(out.contains("Error on 501 from kd.bos.ext.fi.operation.closeperiod.validator.ClosePeriodLockValidator: "
                    + "当前“账簿”正在“结账”、“反结账”或操作凭证中，请稍后再试。"), out);
            // Taking 502's lock afterwards succeeds, so the job freed the lock it took on 502.
            assertEquals(Map.of("502", true), DataMutex.create().batchRequire(List.of(lock("502"))));
        } finally {
            // Releases both locks whatever the assertions do. Both releases are expected to return
            // true, so 501's lock was still held by this test and not freed by the job.
            assertEquals(Map.of("501", true, "502", true), DataMutex.create().batchRelease(List.of(book501, lock("502"))));
        }
    }

    @Test
    void withoutTheGroupLicenceTheCloseIsRefusedAndEveryBookGetsTheRefusal() {
        JSONObject job = HostJobFiles.read("closeperiod-licence.json");
        // closeCacheKey im-run names the cache that the follow-up getResults call reads back.
        job.getJSONObject("operation").put("option", JSONObject.parseObject("{\"closeCacheKey\": \"im-run\"}"));
        job.put("then", JSONArray.parseArray("[{\"call\": {\"class\": \"kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultServiceHelper\","
                + " \"method\": \"getResults\", \"args\": [\"im-run\"]}}]"));
        String out = HostJob.run(job);
        // The licence refusal is thrown after the release line.
        assertTrue(out.contains("release\nerror kd.bos.exception.KDBizException: 没有财务+供应链+制造分组许可，请联系管理员。"), out);
        // No BookInitialize validator runs, so the refusal comes before validation.
        assertFalse(out.contains("validator kd.bos.ext.fi.operation.closeperiod.validator.BookInitialize"), out);
        // The stored results carry the refusal as a check item with bookTypeId 0 and checkState
        // "2".
        assertTrue(out.contains("returned [{\"bookTypeId\":0,\"checkItem\":\"没有财务+供应链+制造分组许可，请联系管理员。\",\"checkState\":\"2\""), out);
    }

    @Test
    void anArCloseTurnsOnTheSnapshotForTheBooksThatWentThrough() {
        JSONObject job = HostJobFiles.read("closeperiod-ar-anticlose.json");
        JSONObject ar = job.getJSONObject("entities").getJSONObject("ar_closeaccount");
        // Turns the ar job's operation into a closeperiod operation run by ClosePeriodService
        // under the caption 结账.
        ar.getJSONArray("operations").getJSONObject(0).putAll(JSONObject.parseObject("{\"key\": \"closeperiod\","
                + " \"name\": {\"zh_CN\": \"结账\"}, \"service\": \"kd.bos.ext.fi.operation.closeperiod.ClosePeriodService\"}"));
        // The ar_policy entity and policy 61 for org 100 give the register's org and booktype
        // fields a row to match, so 61 becomes the bizBookId of the snapshot call.
        job.getJSONObject("entities").put("ar_policy", JSONObject.parseObject("{\"fields\": {\"org\": \"long\", \"booktype\": \"long\"}}"));
        JSONObject data = job.getJSONObject("data");
        data.put("ar_policy", JSONArray.parseArray("[{\"id\": 61, \"org\": 100}]"));
        data.getJSONArray("bd_accountbookregister").getJSONObject(1).putAll(JSONObject.parseObject(
                "{\"orgfieldonbookentity\": \"org\", \"booktypefieldonbookentity\": \"booktype\"}"));
        // Book 702 sits on 120240003, which has no next period, so ReachPeriodValidator stops it.
        data.getJSONArray("ar_closeaccount").getJSONObject(1).put("curperiod", 120240003);
        // An empty check-item list from fcm leaves no item that can fail.
        job.put("replies", JSONArray.parseArray("[{\"cloud\": \"fi\", \"app\": \"fcm\", \"service\": \"CheckItemMService\","
                + " \"method\": \"queryCheckItems\", \"reply\": \"[]\"}]"));
        job.getJSONObject("operation").put("key", "closeperiod");
        String out = HostJob.run(job);
        assertTrue(out.contains("Error on 702 from kd.bos.ext.fi.operation.closeperiod.validator.ReachPeriodValidator"), out);
        assertTrue(out.contains("dispatched fi/frm/ReconciliationService/enableSnapShot[{\"bizBookId\":[61],\"periodId\":[120240002],"
                + "\"bizOrgId\":[100],\"appId\":\"APP-AR\"}]"), out);
        assertTrue(out.contains("result success false, success ids [701]"), out);
    }

    /**
     * Builds the DataMutex request for one book with group gl_closeperiod and entity
     * gl_accountbook, the keys this test expects the close to lock.
     */
    private static Map<String, Object> lock(String bookId) {
        Map<String, Object> request = new HashMap<>();
        request.put("dataObjId", bookId);
        request.put("groupId", "gl_closeperiod");
        request.put("entityKey", "gl_accountbook");
        return request;
    }
}
