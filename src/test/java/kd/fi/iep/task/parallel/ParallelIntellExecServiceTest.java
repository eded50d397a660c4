/*
 * Runs the parallel voucher fixture and checks the job entries, the job's end time, the
 * buildvoucher operation log and the scheme log. The second test replays one fixture through a
 * chain of edits. It adds an unfinished job of the same operation, then a heartbeat for it, then
 * drops the main task, then drops the parallel switch. After each edit it checks the operation
 * log.
 */
package kd.fi.iep.task.parallel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Voucher generation in parallel: one job entry per org and group, each run by the queue's consumer. */
class ParallelIntellExecServiceTest {

    @Test
    void theEntriesRunThroughTheQueueAndTheirCountsMeetInTheOperationLog() {
        String out = HostJob.run(HostJobFiles.read("iep-parallel.json"));
        // Three entries, one per bill id, all end FINISHED, each keeping its ids as JSON text. The
        // job's end time is set, and the three successes add up in the operation log.
        assertTrue(out.contains("[\"FINISHED\",\"{\\\"ids\\\":[11]}\"]\n  [\"FINISHED\",\"{\\\"ids\\\":[12]}\"]\n  [\"FINISHED\",\"{\\\"ids\\\":[13]}\"]"), out);
        assertTrue(out.contains("fendtime is not null\n  [1]"), out);
        assertTrue(out.contains("[\"buildvoucher\",\"2\",3,3,0,null]"), out);
        assertTrue(out.contains("[\"2\",3,0,\"本次方案执行共获取3条数据，成功3条，错误0条。\"]"), out);
    }

    @Test
    void anUnfinishedJobOfTheSameOperationFailsItUntilItsMainTaskIsGoneAndWithoutTheSwitchItRunsSerially() {
        JSONObject job = HostJobFiles.read("iep-parallel.json");
        // Job 40 has the same extmsg as this run's operation and a RUNNING entry. The new run
        // therefore fails with status 3, both on the operation and on the scheme.
        job.getJSONObject("data").put("bd_paralleljob", JSON.parseArray("[{\"id\": 40, \"type\": \"intellexecute\","
                + " \"extmsg\": \"1_ar_finarbill_buildvoucher\", \"createtime\": \"2024-01-01\", \"entryentity\": [{\"status\": \"RUNNING\"}]}]"));
        String out = HostJob.run(job);
        assertTrue(out.contains("[\"buildvoucher\",\"3\",0,0,0,\"存在未完成的并行任务，本次操作失败。\"]"), out);
        assertTrue(out.contains("[\"3\",0,0,\"方案还在执行中，本次执行失败。\"]"), out);

        JSONObject entry = job.getJSONObject("data").getJSONArray("bd_paralleljob").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
        entry.put("status", "INIT");
        // A heartbeat for job 40 in the app cache keeps its INIT entry counting as alive, so the
        // run still fails. Once the cache is removed, the run goes through.
        job.put("appCache", JSON.parseObject("{\"iep\": {\"fi.iep.parallel.job.heartbeat.40\": \"9999999999999\"}}"));
        out = HostJob.run(job);
        assertTrue(out.contains("[\"buildvoucher\",\"3\",0,0,0,\"存在未完成的并行任务，本次操作失败。\"]"), out);
        job.remove("appCache");
        out = HostJob.run(job);
        assertTrue(out.contains("[\"buildvoucher\",\"2\",3,3,0,null]"), out);

        // Without fa_billparam the run still succeeds with three bills, but no entry is FINISHED.
        // This is the serial path the test name describes.
        job.getJSONObject("data").remove("fa_billparam");
        out = HostJob.run(job);
        assertTrue(out.contains("[\"buildvoucher\",\"2\",3,3,0,null]"), out);
        assertFalse(out.contains("FINISHED"), out);
    }
}
