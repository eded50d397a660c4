/*
 * Confirms a sub-ledger delete on a fixture job and checks that the other app's error on one bill
 * fails the operation.
 */
package kd.bos.ext.fi.ai.v2.fah.operation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Deleting the sub-ledgers of bills selected on their list. */
class DeleteAcctJEServiceTest {

    @Test
    void confirmedDeleteReachesTheOtherAppAndItsErrorFailsTheBill() {
        String out = HostJob.run(HostJobFiles.read("fah-delete-subledger.json"));
        // The failure line names all three bills and the message for bill 82, and it prints before
        // the dispatched remote call with the bill ids and empty options.
        assertTrue(out.contains("event {\"confirmCallBack\":\"Yes\"}\n"
                + "  ap_finapbill: operation deleteacctje failed for [81,82,83]; 82 The voucher of AP-082 is posted.\n"
                + "  dispatched fi/ai/IDeleteAcctJEService/deleteAcctJE[\"ap_finapbill\",[81,82,83],\"{}\"]\n"), out);
    }
}
