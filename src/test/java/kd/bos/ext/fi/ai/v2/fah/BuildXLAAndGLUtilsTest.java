/*
 * Tests BuildXLAAndGLUtils: whether bills fall in orgs registered for event accounting, and
 * whether a dispatch scheme is enabled. It also tests how buildXlaResult and buildResult read a
 * request task and its failed, skipped and no-event bill tables into an OperationResult. Tests
 * that call the utilities directly first run a fixture with its call removed, only to seed the ai
 * database. They then change tables with plain SQL between calls.
 */
package kd.bos.ext.fi.ai.v2.fah;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Which bills go the event accounting way, and what a task's outcome makes of an operation's result. */
class BuildXLAAndGLUtilsTest {

    @Test
    void onlySomeBillsInTheRegisteredOrgsGiveNull() {
        // The fixture's own call returns null for a selection where only some bills are in
        // registered orgs.
        String out = HostJob.run(HostJobFiles.read("fah-reg-org.json"));
        assertTrue(out.endsWith("returned null\n"), out);
        // Bills 1 and 2 are in registered orgs, bill 3 is not, and ap_finapbill has no
        // registration.
        assertTrue(BuildXLAAndGLUtils.checkRegBillOrgWithData("ar_finarbill", Set.of(1L, 2L)));
        assertFalse(BuildXLAAndGLUtils.checkRegBillOrgWithData("ar_finarbill", Set.of(3L)));
        assertFalse(BuildXLAAndGLUtils.checkRegBillOrgWithData("ap_finapbill", Set.of(3L)));
        // A scheme row with fenable '0' does not count as a dispatch rule.
        DB.execute(DBRoute.of("ai"), "insert into t_fah_evt_disp_scheme (fid, fsourcebill, fenable) values (1, 'ar_finarbill', '0')");
        assertFalse(BuildXLAAndGLUtils.checkHasDispatchRule("ar_finarbill"));
    }

    @Test
    void anOrgFreeRegistrationTakesEveryBill() {
        JSONObject job = HostJobFiles.read("fah-reg-org.json");
        // With useorg false the registration ignores orgs, so every bill qualifies and the call
        // returns true.
        job.getJSONObject("data").getJSONArray("fah_regbill_org").getJSONObject(0).put("useorg", false);
        assertTrue(HostJob.run(job).endsWith("returned true\n"));
    }

    @Test
    void failedAndSkippedBillsLeaveTheSuccesses() {
        // The request id reaches custom data as a string. Bill 2 fails, bill 3 is skipped with its
        // reason, and bills 1 and 4 remain successes while the overall result is failed.
        String out = HostJob.run(HostJobFiles.read("fah-xla-result.json"));
        assertTrue(out.contains("\"customData\":{\"requestId\":\"1000000000900\"}"), out);
        assertTrue(out.contains("\"message\":\"No open period\",\"pkValue\":2"), out);
        assertTrue(out.contains("\"message\":\"Skipped: status not allowed\",\"pkValue\":3"), out);
        assertTrue(out.contains("\"success\":false,\"successPkIds\":[1,4]"), out);
    }

    @Test
    void billsWithoutEventsAreNamedWhenNoneFailed() {
        JSONObject job = HostJobFiles.read("fah-xla-result.json");
        job.remove("call");
        HostJob.run(job);
        // Clearing the fail count and the fail and skip tables leaves a task with no failures.
        DB.execute(DBRoute.of("ai"), "update t_fah_request_task set ffailbillcnt = 0");
        DB.execute(DBRoute.of("ai"), "delete from t_fah_task_fail_bills");
        DB.execute(DBRoute.of("ai"), "delete from t_fah_task_skip_bills");
        // Bills 5 and 6 are listed as having no events, but bill 6 also gets an event tracker row
        // with status 4.
        DB.execute(DBRoute.of("ai"), "insert into t_fah_task_noevt_bills (frequestid, fbilltype, fsrcbillid, fsrcbillno)"
                + " values (1000000000900, 'ar_finarbill', 5, 'AR-005'), (1000000000900, 'ar_finarbill', 6, 'AR-006')");
        DB.execute(DBRoute.of("ai"), "insert into t_fah_evt_tracker (frequestid, fsrc_billtype, fsrc_billid, fstatus)"
                + " values (1000000000900, 'ar_finarbill', 6, '4')");
        Set<Long> ids = new HashSet<>(List.of(1L, 4L, 5L, 6L));
        OperationResult result = BuildXLAAndGLUtils.buildXlaResult(ids, "{\"requestId\":1000000000900}", new OperationResult());
        assertTrue(result.isSuccess());
        // The pattern accepts AR-004 and AR-005 in either order, and bill 6, which has a tracker
        // row, is not named.
        assertTrue(result.getMessage().matches("存在单据“AR-00[45],AR-00[45]”无需生成事件。"), result.getMessage());
        // All four ids count as successes.
        assertEquals(4, result.getSuccessPkIds().size());

        // An errorMsg in the JSON fails the result even with no failed bills, and the request id
        // still goes into custom data.
        OperationResult failed = BuildXLAAndGLUtils.buildXlaResult(ids, "{\"requestId\":1000000000900,\"errorMsg\":\"x\"}",
                new OperationResult());
        assertFalse(failed.isSuccess());
        assertEquals("1000000000900", failed.getCustomData().get("requestId"));
    }

    @Test
    void aReversalSucceedsOnlyWhenItsTaskIsDoneWithoutFailures() {
        JSONObject job = HostJobFiles.read("fah-xla-result.json");
        job.remove("call");
        HostJob.run(job);
        List<Long> ids = new ArrayList<>(List.of(1L));
        // With the fixture's failed bill count, the reversal fails.
        assertFalse(BuildXLAAndGLUtils.buildResult(ids, "{\"requestId\":1000000000900}", new OperationResult()).isSuccess());
        DB.execute(DBRoute.of("ai"), "update t_fah_request_task set ffailbillcnt = 0");
        // With the fail count cleared, the reversal succeeds and leaves the message null.
        OperationResult done = BuildXLAAndGLUtils.buildResult(ids, "{\"requestId\":1000000000900}", new OperationResult());
        assertTrue(done.isSuccess());
        assertNull(done.getMessage());
        // Task status '3' fails the result with the suspended message even though no bills failed.
        DB.execute(DBRoute.of("ai"), "update t_fah_request_task set fstatus = '3'");
        OperationResult suspended = BuildXLAAndGLUtils.buildResult(ids, "{\"requestId\":1000000000900}", new OperationResult());
        assertFalse(suspended.isSuccess());
        assertEquals("冲销事件及会计分录被挂起，请查看事件创建记录。", suspended.getMessage());
    }
}
