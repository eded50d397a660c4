/*
 * Runs the traceacctje operation from the payables list through a fixture host job and checks its
 * transcript. A bill with one viewable sub-ledger opens it read-only in a new tab. Several bills
 * open the sub-ledger list filtered to their linked ids. A bill without any gets a tip.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Tracing the sub-ledgers of bills from their list. */
class TraceAcctJournalEntryTest {

    private static final String LIST = "  ap_finapbill: ";

    @Test
    void oneOpensReadOnlyWhereViewedSeveralOpenTheirListNoneGetsATip() {
        String out = HostJob.run(HostJobFiles.read("fah-trace-subledger.json"));
        assertTrue(out.contains(LIST + "show form fah_subledger (MainNewTabPage) bill 7001 VIEW has right\n"), out);
        // The no-view-right tip must come directly after the operation line, inside the same
        // selection event.
        assertTrue(out.contains("event {\"select\":[12]}\nevent {\"operation\":\"traceacctje\"}\n"
                + LIST + "operation traceacctje\n" + LIST + "tip 没有子分类账的查看权限。\n"), out);
        assertTrue(out.contains("bills of fah_subledger linked [7001,7003,7004] params {\"booktype\":\"\",\"org\":\"\"}\n"), out);
        // These are checked with endsWith, so the no-link tip and the no-result line must be the
        // last output of the job.
        assertTrue(out.endsWith(LIST + "tip 单据没有关联的子分类账。\n" + LIST + "operation traceacctje no result\n"), out);
    }
}
