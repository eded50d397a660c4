/*
 * Runs the receipt conversion fixture and checks the converted receipts field by field. It covers
 * currency, rate table and rate defaults, local amounts per row and in total, settlement org,
 * payer and fund flow item. The second test removes a rate date and an org to show what is still
 * filled.
 */
package kd.bos.ext.fi.botp.convert;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Receipts made by conversion: currency and rate defaults, local amounts, settlement org, payer and fund flow item. */
class RecBilllConvertPluginTest {

    @Test
    void theRateComesFromTheOrgsTableAndTheLastConvertedRowTakesTheRounding() {
        String out = HostJob.run(HostJobFiles.read("misc-recbill-convert.json"));
        // At rate 7.1 the row amounts 94.50 and 33.33 give 670.95 and 236.64. The header 161.17
        // gives 1144.31, so the last row takes 1144.31 - 670.95 - 236.64 = 236.72, not 33.34 × 7.1
        // ≈ 236.71.
        assertTrue(out.contains("""
            cas_recbill#10: currency = bd_currency#2, basecurrency = bd_currency#1, exratetable = bd_exratetable#1, exchangerate = 7.1, quotation = "0", payeebank = bd_finorginfo#901, openorg = bos_org#100, localamt = 1144.31, actrecamt = 161.17
              entry[0]: e_settleorg = bos_org#100, e_receivablelocamt = 710.00, e_discountlocamt = 35.50, e_actamt = 94.50, e_localamt = 670.95
              entry[1]: e_settleorg = bos_org#100, e_receivablelocamt = 236.64, e_actamt = 33.33, e_localamt = 236.64
              entry[2]: e_settleorg = bos_org#100, e_receivablelocamt = 236.71, e_actamt = 33.34, e_localamt = 236.72
            """), out);
        // Bill 11 is already in the base currency, so its rate is 1 and its local amounts equal
        // the originals at full scale. Its payer number and the second row's fund flow item are
        // filled.
        assertTrue(out.contains("""
            cas_recbill#11: currency = bd_currency#1, exchangerate = 1, quotation = "0", payeebank = bd_finorginfo#901, openorg = bos_org#102, localamt = 690.0000000000, actrecamt = 690.00, payernumber = "C-301"
              entry[0]: e_settleorg = bos_org#102, e_receivablelocamt = 500.0000000000, e_actamt = 500.00, e_localamt = 500.0000000000
              entry[1]: e_settleorg = bos_org#102, e_receivablelocamt = 200.0000000000, e_discountlocamt = 10.0000000000, e_actamt = 190.00, e_localamt = 190.0000000000, e_fundflowitem = cas_fundflowitem#601
            """), out);
    }

    @Test
    void aBillWithoutOrgOrRateDateStillGetsItsSettlementOrgAndTodaysRate() {
        JSONObject job = HostJobFiles.read("misc-recbill-convert.json");
        // Without a rate date, bill 10 uses today at midnight and still finds 7.1. Bill 11 without
        // an org gets a null rate, but its row keeps settlement org 102.
        job.getJSONObject("data").getJSONArray("cas_recbill").getJSONObject(0).remove("exratedate");
        job.getJSONObject("data").getJSONArray("cas_recbill").getJSONObject(1).put("org", null);
        String out = HostJob.run(job);
        assertTrue(out.contains("exratedate = \"" + LocalDate.now() + " 00:00:00\", exchangerate = 7.1,"), out);
        assertTrue(out.contains("""
            cas_recbill#11: exchangerate = null, payernumber = "C-301"
              entry[0]: e_settleorg = bos_org#102
            """), out);
    }
}
