/*
 * End-to-end tests that run job files through HostJob and assert on the printed transcript. In it,
 * a call shows as its invocation followed by "returned" and the value, and a query shows as its
 * rows indented by two spaces. Most tests start from aicore-enable-bill.json and replace its then
 * steps, operation or design rows before running. They check the registered rule sets, the
 * white-list rows and the operations a bill offers.
 */
package kd.bos.ext.fi.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Switching voucher generation on and off for a bill type, and the operations it is offered for. */
class DapBuildVoucherCommonUtilTest {

    /**
     * Query step that lists the white-list rows of cas_recbill as bill id, operation and org,
     * ordered by bill so the printed rows compare stably.
     */
    private static final String WHITE_LIST = "{\"query\": \"select fsourcebillid, foper, forgid from t_cas_recbill_DAPW order by fsourcebillid\"}";

    /**
     * Builds a call step that runs operation key on cas_recbill for a JSON id array with a null
     * option, and argTypes picks the overload. Example: operate("audit", "[101]").
     */
    private static String operate(String key, String ids) {
        return "{\"call\": {\"class\": \"kd.bos.servicehelper.operation.OperationServiceHelper\", \"method\": \"executeOperate\","
                + " \"argTypes\": [\"String\", \"String\", \"Object[]\", \"OperateOption\"], \"args\": [\"" + key + "\", \"cas_recbill\", " + ids + ", null]}}";
    }

    private static long count(String out, String text) {
        // Counts whole lines equal to text, so a row printed by two separate queries counts twice.
        return out.lines().filter(l -> l.equals(text)).count();
    }

    @Test
    void openingRegistersTheRuleSetsAndTheTablesAndAuditRecordsTheBills() {
        String out = HostJob.run(HostJobFiles.read("aicore-enable-bill.json"));
        assertTrue(out.contains("call DapBuildVoucherCommonUtil.registerDapWriteAndBlackOpService[true,\"cas_recbill\"]\nreturned true"), out);
        // Each of these six rule-set rows must appear exactly once in the transcript.
        for (String set : new String[]{"[\"DapBusinessCanCreateVoucher\",\"audit\"]", "[\"DapBusinessCanCreateVoucher\",\"submit\"]",
                "[\"DapBusinessNotBuildVoucher\",\"delete\"]", "[\"DapBusinessNotBuildVoucher\",\"unaudit\"]",
                "[\"DapBusinessNotBuildVoucher\",\"unsubmit\"]", "[\"DapBusinessSaveCanCreateVch\",\"save\"]"}) {
            assertEquals(1, count(out, "  " + set), out);
        }
        // The job's own white-list listing must show bills 101 and 102 with the audit operation,
        // in this order.
        assertTrue(out.contains("  [101,\"cas_recbill\",\"audit\",100]\n  [102,\"cas_recbill\",\"audit\",200]"), out);
    }

    @Test
    void aBillIsRecordedOnceAndClosingDropsTheRuleSetsOnly() {
        JSONObject job = HostJobFiles.read("aicore-enable-bill.json");
        // Steps: audit 101 again, list the white list, switch the bill type off, count rule sets,
        // then list the white list again.
        job.put("then", JSON.parseArray("[" + operate("audit", "[101]") + ", " + WHITE_LIST + ", "
                + "{\"call\": {\"class\": \"kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil\", \"method\": \"registerDapWriteAndBlackOpService\", \"args\": [false, \"cas_recbill\"]}},"
                + "{\"query\": \"select count(*) from t_meta_opbizruleset\"}, " + WHITE_LIST + "]"));
        String out = HostJob.run(job);
        // Each bill appears once in each of the two listings, so re-auditing 101 adds no row and
        // switching off keeps the rows; 100 and 200 are the forgid values.
        assertEquals(2, count(out, "  [101,\"audit\",100]"), out);
        assertEquals(2, count(out, "  [102,\"audit\",200]"), out);
        // Switching off leaves no rule set at all.
        assertTrue(out.contains("query select count(*) from t_meta_opbizruleset\n  [0]"), out);
    }

    @Test
    void operationsComeFromTheTopMasterDesignAndAMasterCycleEnds() {
        JSONObject job = HostJobFiles.read("aicore-enable-bill.json");
        // The operation and follow-up steps are dropped so the job only makes the
        // getAllOperationFromBill call.
        job.remove("operation");
        job.remove("then");
        // Design d1 (cas_recbill_ext) names d2 as master, and d2 has master "0", so d2 is the top
        // design the operations come from.
        JSONArray designs = JSON.parseArray("[{\"fid\": \"d1\", \"fnumber\": \"cas_recbill_ext\", \"fmasterid\": \"d2\"},"
                + " {\"fid\": \"d2\", \"fnumber\": \"cas_recbill\", \"fmasterid\": \"0\"}]");
        job.getJSONObject("sql").put("t_meta_entitydesign", designs);
        job.put("call", JSON.parseObject("{\"class\": \"kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil\", \"method\": \"getAllOperationFromBill\","
                + " \"args\": [\"cas_recbill_ext\", true]}"));
        String out = HostJob.run(job);
        // Exactly these three operations, in this order and with these captions, must be returned.
        assertTrue(out.contains("returned [{\"caption\":{\"zh_CN\":\"审核\"},\"value\":\"audit\"},{\"caption\":{\"zh_CN\":\"保存\"},\"value\":\"save\"},"
                + "{\"caption\":{\"zh_CN\":\"反审核\"},\"value\":\"unaudit\"}]"), out);

        // d2 now points back to d1, which forms a master cycle. The call must end with an empty
        // list, not recurse until the stack overflows.
        designs.getJSONObject(1).put("fmasterid", "d1");
        String cycle = HostJob.run(job);
        assertTrue(cycle.contains("returned []"), cycle);
        assertFalse(cycle.contains("StackOverflowError"), cycle);
    }

    @Test
    void theReceivableBillSwitchesOnWithItsListTablesAndOff() {
        // The receivable-bill job switches ar_finarbill on and off in one run, and its audit rule
        // set must appear exactly once.
        String out = HostJob.run(HostJobFiles.read("aicore-enable-finarbill.json"));
        assertTrue(out.contains("registerDapWriteAndBlackOpService[true,\"ar_finarbill\"]\nreturned true\n"), out);
        assertEquals(1, count(out, "  [\"DapBusinessCanCreateVoucher\",\"audit\"]"), out);
        assertTrue(out.contains("registerDapWriteAndBlackOpService[false,\"ar_finarbill\"]\nreturned true\n"), out);
        // The transcript must end with the job's last query, the operation rules of ar_finarbill.
        assertTrue(out.endsWith("s.fobjecttypeid = 'ar_finarbill' order by s.fopbizrule, e.foperationkey\n"), out);
    }
}
