/*
 * Runs the aicore-enable-bill.json and aicore-unaudit.json fixtures, which execute an operation on
 * cas_recbill bills, and checks the refusals printed and the final dump of the white-list table.
 * Each test compares the trace's ending: the table heading in WHITE_LIST followed by its rows,
 * ordered by source bill id.
 */
package kd.bos.ext.fi.operation.bizrule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** The operation rules that keep a bill type's white list of bills that may generate vouchers. */
class DapBusinessOpActionsTest {

    /**
     * The heading printed before the white-list rows at the end of each trace; the tests compare
     * it together with the rows that follow.
     */
    private static final String WHITE_LIST = "t_cas_recbill_DAPW order by fsourcebillid\n";

    @Test
    void saveRecordsUnderAuditOnlyTheBillsAlreadyAudited() {
        JSONObject job = HostJobFiles.read("aicore-enable-bill.json");
        // Marks the first bill with status C and switches the operation to save, so only that
        // already audited bill gets an audit row.
        job.getJSONObject("data").getJSONArray("cas_recbill").getJSONObject(0).put("billstatus", "C");
        job.getJSONObject("operation").put("key", "save");
        // Removes the first entry of the fixture's then list before running.
        job.getJSONArray("then").remove(0);
        String out = HostJob.run(job);
        assertTrue(out.endsWith(WHITE_LIST + "  [101,\"cas_recbill\",\"audit\",100]\n"), out);
    }

    @Test
    void unauditRefusesBillsWithAVoucherOrAnUndeletableBizVoucherAndClearsTheOthers() {
        String out = HostJob.run(HostJobFiles.read("aicore-unaudit.json"));
        // Bill 101 has a voucher and 102 an undeletable business voucher, so each is refused with
        // its own message. Only 103 succeeds, so it loses its white-list row while 101 and 102
        // keep theirs.
        assertTrue(out.contains("\"message\":\"已生成凭证的单据不能反审核。\",\"pkValue\":101"), out);
        assertTrue(out.contains("\"message\":\"已生成凭证的单据不能执行此操作。\",\"pkValue\":102"), out);
        assertTrue(out.contains("\"successPkIds\":[103]"), out);
        assertTrue(out.endsWith(WHITE_LIST + "  [101,\"audit\",100]\n  [102,\"audit\",200]\n"), out);
    }

    @Test
    void withBizVouchersOffOnlyBillsWithAVoucherAreRefused() {
        JSONObject job = HostJobFiles.read("aicore-unaudit.json");
        // Without the system parameter rows, business vouchers are off. Only 101, which has a
        // voucher, is refused, and 102 is cleared along with 103.
        job.getJSONObject("sql").remove("t_bas_sysparameter");
        String out = HostJob.run(job);
        assertTrue(out.contains("\"successPkIds\":[102,103]"), out);
        assertTrue(out.endsWith(WHITE_LIST + "  [101,\"audit\",100]\n"), out);
    }
}
