/*
 * Runs a scheme fixture through the host and checks the scheme log, the per-operation logs, the
 * operation count summary and the bill values that the run leaves. Each test loads a fresh fixture
 * and edits it before running, so only the named change differs from the base run. The edits go
 * through the operation entries, the data and entity maps, a held lock, or the call block. Bill 11
 * still showing B marks a run that left the bills as they were.
 */
package kd.fi.iep.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dlock.DLock;
import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;
import kd.bos.service.ServiceFactory;
import kd.fi.iep.util.IntelAccountingConstant;

/** A scheme run: its operations on the bills its filters and orgs select, and the logs it leaves. */
class IntellAccountingExecPlanTest {

    /**
     * Returns the operation entries of the first scheme in the fixture data. The tests edit this
     * array in place and rely on the change reaching the job that is run.
     */
    private static JSONArray operations(JSONObject job) {
        return job.getJSONObject("data").getJSONArray("gl_intellexecschema").getJSONObject(0).getJSONArray("operationentry");
    }

    @Test
    void aSchemeRunsItsOperationOnTheFilteredBillsOfItsTargetOrgs() {
        String out = HostJob.run(HostJobFiles.read("iep-scheme.json"));
        // The scheme log reads status 2, with three bills fetched and none failed. The audit
        // operation log shows the same three successes. The summary names the finance receivable
        // bill and audit with a count of 3.
        assertTrue(out.contains("[\"2\",3,0,\"本次方案执行共获取3条数据，成功3条，错误0条。\"]"), out);
        assertTrue(out.contains("[\"audit\",\"2\",3,3,0,null]"), out);
        assertTrue(out.contains("[\"财务应收单\",\"审核\",3]"), out);
        // The three bills are dumped in id order, with the value the run left on each.
        assertTrue(out.contains("[13,\"C\"]\n  [14,\"A\"]\n  [15,\"B\"]"), out);
    }

    @Test
    void anOperationWithoutDataSaysSoOnItsOwnLogAndLaterOperationsStillRun() {
        JSONObject job = HostJobFiles.read("iep-scheme.json");
        // Adds a pullacct operation on a second entity that has one record, 31, and puts it first
        // among the scheme's operations.
        job.getJSONObject("entities").put("ict_relacctrecord", JSON.parseObject(
                "{\"operations\": [{\"key\": \"pullacct\", \"type\": \"pullacct\"}], \"fields\": {\"number\": \"string\"}}"));
        job.getJSONObject("data").put("ict_relacctrecord", JSON.parseArray("[{\"id\": 31}]"));
        JSONObject audit = operations(job).getJSONObject(0);
        // Changing B to Z in the audit filter leaves audit with no bills. The scheme log then
        // counts only the one pullacct record.
        audit.put("datafilter", audit.getString("datafilter").replace("\"B\"", "\"Z\""));
        operations(job).add(0, JSON.parseObject("{\"appid\": \"ar01\", \"bussiness\": \"ict_relacctrecord\", \"oper\": \"pullacct\", \"groupbyscoll\": \"\"}"));
        String out = HostJob.run(job);
        assertTrue(out.contains("[\"2\",1,0,\"本次方案执行共获取1条数据，成功1条，错误0条。\"]"), out);
        assertTrue(out.contains("[\"pullacct\",\"2\",1,1,0,null]"), out);
        // Audit reports on its own log row that no data met its preconditions, while pullacct
        // still ran and the scheme ends at status 2.
        assertTrue(out.contains("[\"audit\",\"2\",0,0,0,\"未获取到符合该方案【财务应收单审核】操作的前置条件的数据。\"]"), out);
    }

    @Test
    void aRunThatCannotStartLeavesTheBillsAsTheyAre() {
        JSONObject job = HostJobFiles.read("iep-scheme.json");
        String out;
        // Holding the executing lock of scheme 1 makes the run find the scheme still executing. It
        // fails with status 3 and bill 11 keeps B. The lock is released when the try block ends.
        try (DLock lock = DLock.create(IntelAccountingConstant.getIntellSchemaExecutingKey(1L))) {
            assertTrue(lock.tryLock());
            out = HostJob.run(job);
        }
        assertTrue(out.contains("[\"3\",0,0,\"方案还在执行中,本次执行失败\"]"), out);
        assertTrue(out.contains("[11,\"B\"]"), out);

        JSONObject scheme = job.getJSONObject("data").getJSONArray("gl_intellexecschema").getJSONObject(0);
        // With the stop range set from 0 to 86400, the automatic run reports status 4, no
        // executable data, and bill 11 keeps B. A MANUAL call of the same job then moves bill 11
        // to C.
        scheme.put("stoptimerange_starttime", 0);
        scheme.put("stoptimerange_endtime", 86400);
        out = HostJob.run(job);
        assertTrue(out.contains("[\"4\",0,0,\"该方案不存在可执行的数据。\"]"), out);
        assertTrue(out.contains("[11,\"B\"]"), out);
        job.getJSONObject("call").put("new", JSON.parseArray("[[1], \"task-1\", \"MANUAL\"]"));
        assertTrue(HostJob.run(job).contains("[11,\"C\"]"));
    }

    @Test
    void aSchemeThatIsGoneDisablesItsSchedule() {
        JSONObject job = HostJobFiles.read("iep-scheme.json");
        // Adds the schedule task and schedule entities, so task-1 can be traced to schedule sch-9
        // and that schedule disabled.
        job.getJSONObject("entities").putAll(JSON.parseObject("{\"sch_task\": {\"fields\": {\"id\": \"string\", \"schedule\": \"string\"}},"
                + " \"sch_schedule\": {\"operations\": [{\"key\": \"disable\", \"type\": \"disable\"}], \"fields\": {\"id\": \"string\"}}}"));
        job.getJSONObject("data").put("sch_task", JSON.parseArray("[{\"id\": \"task-1\", \"schedule\": \"sch-9\"}]"));
        // An AUTO call for schemes 2 and 1 under task-1. The host disables sch-9 through
        // ScheduleManager, writes no status-2 scheme log, and leaves bill 11 at B.
        job.getJSONObject("call").put("new", JSON.parseArray("[[2, 1], \"task-1\", \"AUTO\"]"));
        String out = HostJob.run(job);
        assertTrue(ServiceFactory.getCalls().contains("ScheduleManager.disableSchedule[sch-9]"));
        assertFalse(out.contains("[\"2\","), out);
        assertTrue(out.contains("[11,\"B\"]"), out);
    }
}
