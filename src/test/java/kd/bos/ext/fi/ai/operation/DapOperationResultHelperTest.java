/*
 * Tests DapOperationResultHelper.buildResult, which turns the build reports of seven bills into
 * success ids and error infos. The second test runs the fixture only to seed data, then calls
 * buildResult directly with the fixture's call args. It calls it once as a normal build and once
 * as a pre-build, and compares the outcome of each bill.
 */
package kd.bos.ext.fi.ai.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** The generate-voucher result of bills, read from their build reports since the start. */
class DapOperationResultHelperTest {

    @Test
    void aJobOfSevenBills() {
        // Bill 1 is the only success, and bill 4 carries its report's own rate error.
        String out = HostJob.run(HostJobFiles.read("aiop-build-result.json"));
        assertTrue(out.contains("\"successPkIds\":[1]"), out);
        assertTrue(out.contains("{\"errorCode\":null,\"errorLevel\":\"Error\",\"message\":\"No rate for USD\",\"pkValue\":4,"), out);
    }

    @Test
    void eachBillTakesItsBestReportAndPreBuildReportsCountOnlyForAPreBuild() {
        JSONObject job = HostJobFiles.read("aiop-build-result.json");
        // The args are read out before call is removed, so they stay usable once the run has only
        // seeded the reports.
        JSONArray args = job.getJSONObject("call").getJSONArray("args");
        job.remove("call");
        HostJob.run(job);
        String timedOut = "Warning The voucher service timed out";
        // Bill 3 gets the generic message that points to the report's stack, while bills 5 to 7
        // share the same timeout warning.
        assertEquals(Map.of(1L, "success", 2L, "Error Period 2024-05 is closed",
                3L, "Error 生成凭证异常，请查看凭证生成报告的异常堆栈信息。", 4L, "Error No rate for USD",
                5L, timedOut, 6L, timedOut, 7L, timedOut), outcomes(args, false));
        // As a pre-build, bill 6 counts its pre-build report and succeeds.
        assertEquals("success", outcomes(args, true).get(6L));
    }

    private static Map<Long, String> outcomes(JSONArray args, boolean preBuild) {
        // Args hold the bill ids at 0, a string at 1 and the start date at 3; index 2 is not
        // passed.
        OperationResult result = DapOperationResultHelper.buildResult(args.getJSONArray(0).toArray(), args.getString(1),
                new OperationResult(), args.getDate(3), preBuild);
        Map<Long, String> outcomes = new TreeMap<>();
        // Each success id maps to "success" and each error info writes its level and message, so a
        // bill that is in both ends up with the error; the TreeMap keeps ids in order.
        result.getSuccessPkIds().forEach(id -> outcomes.put((Long) id, "success"));
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            outcomes.put((Long) info.getPkValue(), info.getErrorLevel() + " " + info.getMessage());
        }
        return outcomes;
    }
}
