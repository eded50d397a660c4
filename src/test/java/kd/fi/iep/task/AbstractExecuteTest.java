/*
 * Runs a scheme from one retry fixture several times, editing the fixture between runs, and reads
 * the operation and detail log rows from the output. The first test follows failing bills through
 * two automatic runs and a manual one. The second lets the bills through and checks which failure
 * logs are removed.
 */
package kd.fi.iep.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Failed bills: their detail logs, and which of them an automatic run tries again. */
class AbstractExecuteTest {

    @Test
    void repeatFailuresCountUpAndBillsPastTheirRetriesOrWithinTheirDelayAreLeftOut() {
        JSONObject job = HostJobFiles.read("iep-scheme-retry.json");
        String out = HostJob.run(job);
        // Two bills are run and both fail. AR-11 and AR-13 stand at one failure each. AR-12 stands
        // at three, past its retries, so it is not run.
        assertTrue(out.contains("[\"audit\",\"3\",2,0,2,null]"), out);
        assertTrue(out.contains("[11,\"AR-11\",1,\"预算超出\"]\n  [12,\"AR-12\",3,\"预算超出\"]\n  [13,\"AR-13\",1,\"预算超出\"]\n"), out);

        // Moving AR-11's last run far into the future puts it within its delay. Only one bill
        // runs, and AR-11's row shows 0.
        job.getJSONObject("sql").getJSONArray("t_iep_intellexecdetaillog").getJSONObject(0).put("flastexectime", "2999-01-01 08:00:00");
        out = HostJob.run(job);
        assertTrue(out.contains("[\"audit\",\"3\",1,0,1,null]"), out);
        assertTrue(out.contains("[11,\"AR-11\",0,"), out);

        // A MANUAL call runs all three bills, so AR-12 is tried despite its count. Its old row at
        // 3 stays, and a new row at 0 carries the new failure text, "project budget insufficient".
        job.getJSONObject("call").put("new", JSON.parseArray("[[1], \"task-1\", \"MANUAL\"]"));
        out = HostJob.run(job);
        assertTrue(out.contains("[\"audit\",\"3\",3,0,3,null]"), out);
        assertTrue(out.contains("[12,\"AR-12\",3,\"预算超出\"]"), out);
        assertTrue(out.contains("[12,\"AR-12\",0,\"项目预算不足\"]"), out);
    }

    @Test
    void aBillThatGoesThroughLosesItsFailureLogsOfThatOperationOnly() {
        JSONObject job = HostJobFiles.read("iep-scheme-retry.json");
        // With outOfControl false the reply lets the bills through: two are run and two succeed.
        job.getJSONArray("replies").getJSONObject(0).getJSONObject("reply").put("outOfControl", false);
        String out = HostJob.run(job);
        assertTrue(out.contains("[\"audit\",\"2\",2,2,0,null]"), out);
        assertTrue(out.contains("[\"2\",2,-2,\"本次方案执行共获取2条数据，成功2条，错误0条。\"]"), out);
        assertTrue(out.contains("[12,\"AR-12\",3,"), out);
        // AR-11's failure log is gone, while AR-12, which was not run, keeps its row at 3.
        assertFalse(out.contains("[11,\"AR-11\""), out);

        // Copies the first detail log as a submit failure with a new fid. This shows that
        // succeeding in audit leaves a failure log of another operation in place: AR-11 keeps the
        // submit row.
        JSONObject otherOperation = JSON.parseObject(job.getJSONObject("sql").getJSONArray("t_iep_intellexecdetaillog").getString(0));
        otherOperation.put("fid", 504);
        otherOperation.put("foper", "submit");
        otherOperation.put("fexecdetail", "提交失败");
        job.getJSONObject("sql").getJSONArray("t_iep_intellexecdetaillog").add(otherOperation);
        out = HostJob.run(job);
        assertTrue(out.contains("[\"audit\",\"2\",2,2,0,null]"), out);
        assertTrue(out.contains("[11,\"AR-11\",0,\"提交失败\"]"), out);
    }
}
