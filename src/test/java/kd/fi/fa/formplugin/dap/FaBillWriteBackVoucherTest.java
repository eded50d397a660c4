/*
 * Runs the fixed-asset write-back fixture once. It checks the refusal returned for a closed
 * period, and the card flags dumped before and after the delete.
 */
package kd.fi.fa.formplugin.dap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** The fixed-asset cards' voucher flag and the voucher date control on delete. */
class FaBillWriteBackVoucherTest {

    @Test
    void cardsOfTheSameNumberOrgAndUseAreFlaggedAndAClosedPeriodRefusesTheDelete() {
        String out = HostJob.run(HostJobFiles.read("aicore-fa-writeback.json"));
        // The returned map holds a single refusal, keyed 301. It says the org's asset period is
        // closed and the voucher may not be deleted directly.
        assertTrue(out.contains("returned {301:\"组织：总部，资产2024年3期已经结账，不允许直接删除凭证。\"}"), out);
        // The dump just before the next call has cards 301 to 303 flagged. The dump that ends the
        // output has 302 cleared, while 301 and 303 stay flagged.
        assertTrue(out.contains("  [301,\"1\"]\n  [302,\"1\"]\n  [303,\"1\"]\n  [304,\"0\"]\ncall"), out);
        assertTrue(out.endsWith("  [301,\"1\"]\n  [302,\"0\"]\n  [303,\"1\"]\n  [304,\"0\"]\n"), out);
    }
}
