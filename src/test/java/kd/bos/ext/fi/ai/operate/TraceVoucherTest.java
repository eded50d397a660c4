/*
 * Tests the trace-voucher operation from the bill list and from one bill by running
 * aiop-trace.json and checking which gl_voucher and fah_subledger forms and which tips appear. The
 * bill helper replaces the fixture's form with an ar_finarbill bill form built from the given data
 * and a single tracevoucher event.
 */
package kd.bos.ext.fi.ai.operate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Tracing the vouchers and subledgers of bills. */
class TraceVoucherTest {

    @Test
    void aListTracesTheVouchersAndSubledgersOfItsSelectionAlsoWhereNoVoucherGoesToTheLedger() {
        // From the list, one voucher opens in edit mode and several open as a filtered list, both
        // with a right check. Subledger 7001 opens read-only, and bills whose voucher needs no GL
        // transfer, or that have nothing linked, get tips.
        String out = HostJob.run(HostJobFiles.read("aiop-trace.json"));
        assertTrue(out.contains("show form gl_voucher (MainNewTabPage) bill 9001 EDIT has right"), out);
        assertTrue(out.contains("show form gl_voucher (MainNewTabPage) filters [] bills of gl_voucher linked [9001,9002] has right"), out);
        assertTrue(out.contains("show form fah_subledger (MainNewTabPage) bill 7001 VIEW\n"), out);
        assertTrue(out.contains("tip 单据生成的凭证无需传递总账。"), out);
        assertTrue(out.contains("tip 单据没有关联的凭证。"), out);

        JSONObject job = HostJobFiles.read("aiop-trace.json");
        // Adds subledger 7002 for bill 3 with status 4 and voucher status 0; the no-GL-transfer
        // tip must then be followed directly by that subledger opening.
        job.getJSONObject("data").getJSONArray("fah_subledger").add(JSON.parseObject("{\"id\": 7002}"));
        job.getJSONObject("sql").getJSONArray("t_fah_ae_headers").add(JSON.parseObject(
                "{\"fid\": 7002, \"fsrc_billtype\": \"ar_finarbill\", \"fsrc_billid\": 3, \"fstatus\": \"4\", \"fvoucherstatus\": \"0\"}"));
        out = HostJob.run(job);
        assertTrue(out.contains("tip 单据生成的凭证无需传递总账。\n  ar_finarbill_list: show form fah_subledger (MainNewTabPage) bill 7002 VIEW\n"), out);
    }

    @Test
    void aBillOpensItsVoucherReadOnlyWithoutTheOrgsPermissionAndANewBillTracesNothing() {
        // A saved bill with id 2 opens voucher 9002 in view mode, with a right check, and
        // subledger 7001.
        String saved = HostJob.run(bill("\"id\": 2"));
        assertTrue(saved.contains("ar_finarbill: show form gl_voucher (MainNewTabPage) bill 9002 VIEW has right"), saved);
        assertTrue(saved.contains("ar_finarbill: show form fah_subledger (MainNewTabPage) bill 7001 VIEW"), saved);
        // A form with only values and no id is unsaved: it is told to save first, the operation
        // stops, and no form opens at all.
        String unsaved = HostJob.run(bill("\"values\": {\"billno\": \"AR-9\"}"));
        assertTrue(unsaved.contains("ar_finarbill: tip 请先保存单据。\n  ar_finarbill: operation tracevoucher stopped"), unsaved);
        assertFalse(unsaved.contains("show form"), unsaved);
    }

    private static JSONObject bill(String data) {
        JSONObject job = HostJobFiles.read("aiop-trace.json");
        job.put("form", JSON.parseObject("{\"formId\": \"ar_finarbill\", \"kind\": \"bill\", " + data
                + ", \"events\": [{\"operation\": \"tracevoucher\"}]}"));
        return job;
    }
}
