/*
 * Runs a stored job where an ap_payapply audit of bills 61 and 62 has an enabled voucher template.
 * Checks that the host publishes one DapQueue message naming both bills, directly after the
 * operation succeeds.
 */
package kd.fi.ai.dap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** The voucher-generation message that an operation of a bill with an enabled template publishes. */
class DapControlImplTest {

    @Test
    void onlyTheTemplatesOperationPublishesItsBills() {
        String out = HostJob.run(HostJobFiles.read("aicore-dap-queue.json"));
        assertTrue(out.endsWith("  ap_payapply: operation audit succeeded for [61,62]\n"
                + "  published fi/kd.fi.ai.DapQueue {\"billIds\":[61,62],\"billEntity\":\"ap_payapply\"}\n"), out);
        // Exactly one publish line overall, so no other operation in the job publishes anything.
        assertEquals(1, out.lines().filter(l -> l.contains("published")).count(), out);
    }
}
