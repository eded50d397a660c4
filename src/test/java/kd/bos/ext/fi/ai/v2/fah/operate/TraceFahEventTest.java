/*
 * Runs the event trace on receivables bills through a fixture job and checks the transcript. One
 * found event opens its own form. An event creation record opens the generation result form.
 * Several events or request tasks open their lists filtered to the linked ids.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Tracing the events and the event creation records of bills. */
class TraceFahEventTest {

    private static final String LIST = "  ar_finarbill: ";

    @Test
    void oneFoundOpensItselfAndSeveralOpenTheirList() {
        String out = HostJob.run(HostJobFiles.read("fah-trace.json"));
        assertTrue(out.contains(LIST + "show form fah_event (MainNewTabPage) bill 801 VIEW has right\n"), out);
        // The result form gets the bill id, the generation operation and the request id as
        // parameters.
        assertTrue(out.contains(LIST + "show form fah_gen_result (MainNewTabPage) params {\"billId\":1,\"eventGenOpr\":\"4\","
                + "\"requestId\":900}\n"), out);
        assertTrue(out.contains("bills of fah_event linked [801,802] params {\"booktype\":\"\",\"org\":\"\"}\n"), out);
        assertTrue(out.contains("bills of fah_request_task linked [900,901] params {\"booktype\":\"\",\"org\":\"\"}\n"), out);
        // Checked with endsWith, so the bill without events must be the last one handled and
        // nothing may print after it.
        assertTrue(out.endsWith(LIST + "tip 单据没有关联的会计事件。\n" + LIST + "operation tracefahevent no result\n"), out);
    }
}
