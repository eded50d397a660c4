/*
 * Runs the cash-receipt write-back fixture through the host once and checks the receipts' voucher
 * flags in the table dump it prints.
 */
package kd.fi.cas.writeback;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** A cash receipt's voucher flag after one of its vouchers is deleted. */
class DapVoucherWriteBackRecTest {

    @Test
    void aBillKeepsItsFlagWhileAVoucherFromEventAccountingRemains() {
        String out = HostJob.run(HostJobFiles.read("aicore-writeback-events.json"));
        // Receipt 301 must still read "1" and 302 "0". The rows are matched as one exact block, so
        // they must come in fid order with these line breaks.
        assertTrue(out.contains("query select fid, fisvoucher from t_cas_recbill order by fid\n  [301,\"1\"]\n  [302,\"0\"]\n"), out);
    }
}
