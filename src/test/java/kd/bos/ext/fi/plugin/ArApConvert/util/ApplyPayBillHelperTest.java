/*
 * Runs misc-payapply-base.json and checks the printed base-currency fields of three payment
 * applications, including calls to ApplyPayBillHelper.repairPayApplyBaseAmt with the last flag
 * false and true.
 */
package kd.bos.ext.fi.plugin.ArApConvert.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Base currency amounts of payment applications from the settlement org's AP initialisation. */
class ApplyPayBillHelperTest {

    @Test
    void directAndIndirectRatesAndABaseCurrencyKeptUnlessForced() {
        String out = HostJob.run(HostJobFiles.read("misc-payapply-base.json"));
        // Bill 1's appbaseamount 852.36 is the sum of its entries, 710.36 + 142.00. Bill 2 keeps
        // its base currency while the flag is false and is recomputed when it is true, with
        // quotation "1" and rate 1.087. Bill 3 stays unchanged even when forced.
        assertTrue(out.contains("""
            ap_payapply#1: basecurrency = bd_currency#1, appbaseamount = 852.36, aprbaseamount = 710.00, basequotation = "0", baserate = 7.1
              entry[0]: e_appbaseamount = 710.36, e_approvedbaseamt = 710.00
              entry[1]: e_appbaseamount = 142.00
            call ApplyPayBillHelper.repairPayApplyBaseAmt[{"entity":"ap_payapply","id":2},false]
            ap_payapply#2: unchanged
              entry[0]: unchanged
            call ApplyPayBillHelper.repairPayApplyBaseAmt[{"entity":"ap_payapply","id":2},true]
            ap_payapply#2: basecurrency = bd_currency#1, appbaseamount = 919.96, aprbaseamount = 919.96, basequotation = "1", baserate = 1.087
              entry[0]: e_appbaseamount = 919.96, e_approvedbaseamt = 919.96
            call ApplyPayBillHelper.repairPayApplyBaseAmt[{"entity":"ap_payapply","id":3},true]
            ap_payapply#3: unchanged
            """), out);
    }
}
