/*
 * Tests the list operation that creates events and subledgers and posts to GL. It covers the
 * registration and dispatch-scheme checks, the fah_evt_create_param page, the request task row,
 * and the operation run on the bills. The operation runs on threads named BuildEventAndXLA, so
 * tasks waits for them before reading t_fah_request_task. The tests that inspect
 * EntityOperateService's step log clear it first.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;
import kd.bos.service.operation.EntityOperateService;

/** Creating events and subledgers from a list: the checks, the parameter page, the task and its operation. */
class BuildAcctJEAndPostToGLTest {

    /**
     * Prefix of the list's lines in the transcript.
     */
    private static final String LIST = "  ar_finarbill: ";

    /** Waits for the operations submitted on their own threads, then gives the task rows. */
    private static List<String> tasks() throws InterruptedException {
        // Joins every live thread named BuildEventAndXLA for up to ten seconds each; a thread
        // still running after that may leave its task row unfinished when read.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("BuildEventAndXLA".equals(t.getName())) {
                t.join(10000);
            }
        }
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("ai"),
                "select fid, fstatus, ftasktype, fbilltypes, forgids, fbillcnt, fmsg from t_fah_request_task")) {
            for (Row r : ds) {
                // Each row becomes status, task type, bill types, org ids, bill count and message,
                // separated by spaces.
                rows.add(r.getString("fstatus") + " " + r.getString("ftasktype") + " " + r.getString("fbilltypes") + " "
                        + r.getString("forgids") + " " + r.getInteger("fbillcnt") + " " + r.getString("fmsg"));
            }
        }
        return rows;
    }

    @Test
    void theSelectedBillsGoToATaskAndTheOperation() throws InterruptedException {
        EntityOperateService.getSteps().clear();
        String out = HostJob.run(HostJobFiles.read("fah-build-acctje.json"));
        // The first operation opens the parameter page with the bill range hidden and stops; the
        // page's close call-back goes to BuildAcctJEAndPostToGL.
        assertTrue(out.contains(LIST + "show form fah_evt_create_param (Modal) params {\"entityId\":\"ar_finarbill\","
                + "\"hide_bill_range\":\"true\",\"isSelectNoData\":\"false\",\"operateKey\":\"buildacctje\","
                + "\"operateName\":\"Create subledger and post to GL\",\"pageId\":\"page1\"} call-back "
                + BuildAcctJEAndPostToGL.class.getName() + " fah_evt_create_param\n" + LIST + "operation buildacctje stopped\n"), out);
        // Submitting from the page gives the submitted-task notice.
        assertTrue(out.contains(LIST + "success notice 已提交创建事件及子分类账任务，请稍后查看事件创建记录。\n"), out);
        // The run ends with the notice that the custom range found no bills.
        assertTrue(out.endsWith(LIST + "success notice 根据自定义范围没有查询到单据。\n"), out);
        // One task with status 1 and type 3, for three bills of orgs 100 and 200, and no message.
        assertEquals(List.of("1 3 [\"ar_finarbill\"] [100,200] 3 null"), tasks());
        // All three bills reach executeOperate in one call.
        assertTrue(EntityOperateService.getSteps().contains("ar_finarbill.buildacctje: executeOperate [1, 2, 3]"),
                EntityOperateService.getSteps().toString());
    }

    @Test
    void aBillTypeNeedsItsRegistrationAndADispatchScheme() {
        JSONObject job = HostJobFiles.read("fah-build-acctje.json");
        // Runs the operation alone, with the sql seed removed so that no dispatch scheme exists.
        job.getJSONObject("form").put("events", JSON.parseArray("[{\"operation\": \"buildacctje\"}]"));
        job.remove("sql");
        assertTrue(HostJob.run(job).contains(LIST + "tip 单据类型：Receivable[ar_finarbill]未配置事件分流规则。\n"));
        // With the registration disabled, the not-registered tip replaces the scheme tip.
        job.getJSONObject("data").getJSONArray("fah_regbill").getJSONObject(0).put("enable", "0");
        assertTrue(HostJob.run(job).contains(LIST + "tip 单据类型：Receivable[ar_finarbill]未进行注册。\n"));
    }

    @Test
    void moreBillsThanABatchTravelInTheCache() throws InterruptedException {
        EntityOperateService.getSteps().clear();
        // A batch size of 2 splits the three bills; finally clears the property so other tests
        // keep the default.
        System.setProperty("fah.evt.buildEvtBillBatchSize", "2");
        try {
            HostJob.run(HostJobFiles.read("fah-build-acctje.json"));
            tasks();
        } finally {
            System.clearProperty("fah.evt.buildEvtBillBatchSize");
        }
        long taskId;
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("ai"), "select fid from t_fah_request_task")) {
            taskId = ds.next().getLong("fid");
        }
        // The three bill ids are kept in the ai cache as a list under a key ending with the task
        // id.
        assertArrayEquals(new String[] {"1", "2", "3"}, CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("ai").getList("host:100:BuildEventAndXLA:" + taskId));
        // The operation then sees bill 1 on its own in a step.
        assertTrue(EntityOperateService.getSteps().contains("ar_finarbill.buildacctje: executeOperate [1]"),
                EntityOperateService.getSteps().toString());
    }

    @Test
    void aModelWithoutTheOperationFailsItsTask() throws InterruptedException {
        // Uses fah-extdata.json without its operation, adding entity fah_e_sales with bills 11 and
        // 12 of orgs 100 and 300.
        JSONObject job = HostJobFiles.read("fah-extdata.json");
        job.remove("operation");
        job.getJSONObject("entities").put("fah_e_sales", JSON.parseObject(
                "{\"fields\": {\"org\": {\"ref\": \"bos_org\"}, \"bizdate\": \"date\"}}"));
        job.getJSONObject("data").put("fah_e_sales", JSON.parseArray("[{\"id\": 11, \"org\": 100}, {\"id\": 12, \"org\": 300}]"));
        JSONArray events = job.getJSONObject("form").getJSONArray("events");
        // Inserts, as the second event, the close of the parameter page choosing fah_e_sales with
        // radio values 1 and 4.
        events.add(1, JSON.parseObject("{\"closedCallBack\": {\"pageId\": \"page1\", \"entityId\": \"fah_e_sales\","
                + " \"operateKey\": \"buildacctje\", \"radiogroup_bill\": \"1\", \"radiogroup_op\": \"4\"},"
                + " \"actionId\": \"fah_evt_create_param\"}"));
        HostJob.run(job);
        List<String> tasks = tasks();
        assertEquals(1, tasks.size());
        // The single task has status 5, type 4, both orgs and two bills, and its message says the
        // entity lacks buildacctje.
        assertTrue(tasks.get(0).startsWith("5 4 [\"fah_e_sales\"] [100,300] 2 "), tasks.get(0));
        assertTrue(tasks.get(0).contains("Entity fah_e_sales has no operation buildacctje"), tasks.get(0));
    }
}
