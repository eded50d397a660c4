/*
 * Runs ProjectBudgetUpdateValidator through stored host jobs and checks how it calls the project
 * budget service and how the answer becomes operation errors or warnings. One job validates a
 * single bill through validateBudget. The batch job sends all its bills to batchValidateBudget at
 * once, and a bos_customparam_app row decides which path is taken. The last test edits the loaded
 * JSON in place to flip that setting and to blank the reply message.
 */
package kd.bos.ext.pmgt.validate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** The project budget check on the operations it is bound to. */
class ProjectBudgetUpdateValidatorTest {

    @Test
    void aBillOverItsBudgetControlFailsTheSubmit() {
        // The failing check stops the operation before any transaction begins, so no bill
        // succeeds.
        String out = HostJob.run(HostJobFiles.read("op-budget.json"));
        assertTrue(out.contains("validator kd.bos.ext.pmgt.validate.ProjectBudgetUpdateValidator on [2000000000101]"), out);
        assertTrue(out.contains("dispatched pmgt/pmbs/ProjectBudgetService/validateBudget["), out);
        // The dispatched arguments end with the operation key submit.
        assertTrue(out.contains("\"submit\"]"), out);
        assertTrue(out.contains("result success false, success ids [],"), out);
        assertTrue(out.contains("  Error on 2000000000101: 项目“P-01”预算超出控制值 20000.00"), out);
        assertFalse(out.contains("transaction begin"), out);
    }

    @Test
    void batchModeSendsAllBillsOnceAndARemindOnlyWarns() {
        // A remind-level answer only adds a warning, so the bills still save and all three
        // succeed.
        String out = HostJob.run(HostJobFiles.read("op-budget-batch.json"));
        assertTrue(out.contains("dispatched pmgt/pmbs/ProjectBudgetService/batchValidateBudget[[{"), out);
        assertFalse(out.contains("/validateBudget["), out);
        assertTrue(out.contains("Warning on 2000000000103: 项目“P-01”预算已超过预警值 90%"), out);
        assertTrue(out.contains("saved with billstatus C"), out);
        assertTrue(out.contains("result success true, success ids [2000000000101,2000000000102,2000000000103]"), out);
    }

    @Test
    void withoutBatchModeSeveralBillsAreRefusedAndAnEmptyMessageAddsNothing() {
        // HostJobFiles.read gives mutable JSON, so the first custom parameter is changed in place
        // before running.
        JSONObject job = HostJobFiles.read("op-budget-batch.json");
        JSONArray params = job.getJSONObject("data").getJSONArray("bos_customparam_app");
        params.getJSONObject(0).put("value", "yes");
        String refused = HostJob.run(job);
        // With that value, the three bills make the validator throw before anything is dispatched.
        assertTrue(refused.contains("error kd.bos.exception.KDBizException: 受项目云预算控制的单据，不支持批量操作业务，请只选择一条记录。"),
                refused);
        assertFalse(refused.contains("dispatched"), refused);

        JSONObject single = HostJobFiles.read("op-budget.json");
        // An empty msg in the budget reply adds no error, so the single bill passes.
        single.getJSONArray("replies").getJSONObject(0).getJSONObject("reply").put("msg", "");
        String passed = HostJob.run(single);
        assertTrue(passed.contains("validated: passed [2000000000101], failed []"), passed);
        assertTrue(passed.contains("result success true, success ids [2000000000101]"), passed);
    }
}
