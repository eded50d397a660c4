/*
 * Tests of voucher write-back run through HostJob. Creating and deleting vouchers sets the bills'
 * voucher flags and the white list. Submit leaves out vouchers that no longer exist. A failing
 * plugin is reported and its error reaches the caller. A validation refusal is keyed by bill, and
 * the lookups read both trackers. Most tests edit a job file's data or then steps before running;
 * one gives its whole job inline.
 */
package kd.bos.ext.fi.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Writing voucher events back to the bills, checking them first, and the reports and lookups around it. */
class DapVoucherUtilTest {

    @Test
    void createTakesTheBillsOffTheWhiteListAndDeletePutsBackOnlyBillsLeftWithoutVoucher() {
        String out = HostJob.run(HostJobFiles.read("aicore-writeback.json"));
        // Splitting on "call " leaves the text before the first call in parts[0], so parts[2] and
        // parts[3] hold the second and third calls together with the steps that follow each.
        String[] parts = out.split("call ");
        // After the second call, all three bills show fisvoucher 1.
        assertTrue(parts[2].endsWith("order by fsourcebillid\nquery select fid, fisvoucher from t_cas_recbill order by fid\n"
                + "  [101,\"1\"]\n  [102,\"1\"]\n  [103,\"1\"]\n"), out);
        // After the third call only bill 103 is back on the white list with its flag cleared. The
        // last query still links 101 and 102 to voucher 9001, so they keep the flag.
        assertTrue(parts[3].contains("order by fsourcebillid\n  [103,\"audit\"]\n"), out);
        assertTrue(parts[3].contains("  [101,\"1\"]\n  [102,\"1\"]\n  [103,\"0\"]\n"), out);
        assertTrue(parts[3].endsWith("  [101,9001]\n  [102,9001]\n"), out);
    }

    @Test
    void anEventBillKeepsItsVoucherFlagWhileAnotherOfItsVouchersRemains() {
        // Inline job: event bill 201 is tracked to vouchers 9101 and 9102, and bill 202 only to
        // 9102. Deleting 9102 leaves 201 with 9101 still tracked.
        String out = HostJob.run("""
            {"entities": {
                "bos_entityobject": {"kind": "basedata", "fields": {"id": "string", "number": "string"}},
                "fah_e_sales": {"fields": {"number": "string"}},
                "ai_dapconfig": {"fields": {"billentity": {"ref": "bos_entityobject"}, "entryentity": {"entry": {"path": "string"}}}},
                "ai_daptracker": {"fields": {"sourcebillid": "long", "billtype": {"ref": "bos_entityobject"}, "voucherid": "long"}},
                "gl_voucher": {"fields": {"billno": "string"}}},
             "data": {
                "bos_entityobject": [{"id": "fah_e_sales", "number": "fah_e_sales"}],
                "fah_e_sales": [{"id": 201, "number": "E-201"}, {"id": 202, "number": "E-202"}],
                "ai_daptracker": [{"id": 21, "sourcebillid": 201, "billtype": "fah_e_sales", "voucherid": 9101}],
                "gl_voucher": [{"id": 9101, "billno": "V-1"}, {"id": 9102, "billno": "V-2"}]},
             "sql": {
                "t_ai_event": [{"fid": 201, "fhasvoucher": "1"}, {"fid": 202, "fhasvoucher": "1"}],
                "t_ai_daptracker": [{"fsourcebillid": 201, "fbilltype": "fah_e_sales", "fvoucherid": 9101},
                                    {"fsourcebillid": 201, "fbilltype": "fah_e_sales", "fvoucherid": 9102},
                                    {"fsourcebillid": 202, "fbilltype": "fah_e_sales", "fvoucherid": 9102}]},
             "call": {"class": "kd.bos.ext.fi.ai.VoucherOperateionSubsequentProcess", "method": "deleteVoucherSSP", "args": [[9102]]},
             "then": [{"query": "select fid, fhasvoucher from t_ai_event order by fid"}]}""");
        // So 201 keeps fhasvoucher 1, and 202, left with no voucher, gets 0.
        assertTrue(out.endsWith("  [201,\"1\"]\n  [202,\"0\"]\n"), out);
    }

    @Test
    void submitLeavesOutVouchersNoLongerThereAndNothingRunsWhenNoneIs() {
        JSONObject job = HostJobFiles.read("aicore-writeback.json");
        // then[1] is the write-back call; its args are edited in place, and the second run below
        // reuses them.
        JSONArray then = job.getJSONArray("then");
        JSONArray args = then.getJSONObject(1).getJSONObject("call").getJSONArray("args");
        args.set(0, "Submit");
        // Bill 102 now points to voucher 9999, which does not exist in the data, so only 102 ends
        // without the flag.
        args.getJSONObject(2).getJSONObject("102").put("id", 9999);
        // Keeps only the call and then[3], the final query of the bills' flags.
        job.put("then", new JSONArray(List.of(then.get(1), then.get(3))));
        String out = HostJob.run(job);
        assertTrue(out.endsWith("  [101,\"1\"]\n  [102,\"0\"]\n  [103,\"1\"]\n"), out);

        // These edits reach the job because args is the same object the kept call holds. With
        // every bill pointing to a voucher that does not exist, all three flags read 0.
        args.getJSONObject(2).getJSONObject("101").put("id", 9998);
        args.getJSONObject(2).getJSONObject("103").put("id", 9997);
        String none = HostJob.run(job);
        assertTrue(none.endsWith("  [101,\"0\"]\n  [102,\"0\"]\n  [103,\"0\"]\n"), none);
    }

    @Test
    void aFailingPluginIsReportedAndItsErrorReachesTheCaller() {
        JSONObject job = HostJobFiles.read("aicore-writeback.json");
        JSONObject reports = HostJobFiles.read("aicore-exception-report.json");
        // The four entity definitions and the users are borrowed from the exception-report job so
        // that the failure can be written as a report.
        for (String entity : new String[]{"bos_user", "ai_vchtemplate", "ai_buildreport", "ai_newbuildreporthead"}) {
            job.getJSONObject("entities").put(entity, reports.getJSONObject("entities").get(entity));
        }
        job.getJSONObject("data").put("bos_user", reports.getJSONObject("data").get("bos_user"));
        // The write-back plugin path is set to a class that cannot be loaded.
        job.getJSONObject("data").getJSONArray("ai_dapconfig").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0)
                .put("path", "kd.fi.cas.writeback.NoSuchWriteBack");
        JSONArray then = job.getJSONArray("then");
        // Keeps the write-back call and the flag query, then reads the report header rows through
        // QueryServiceHelper.queryDataSet with no filter and no order.
        job.put("then", JSON.parseArray("[" + then.get(1) + ", " + then.get(3) + ", {\"call\": {\"class\": \"kd.bos.servicehelper.QueryServiceHelper\","
                + " \"method\": \"queryDataSet\", \"argTypes\": [\"String\", \"String\", \"String\", \"QFilter[]\", \"String\"],"
                + " \"args\": [\"r\", \"ai_newbuildreporthead\", \"sourcebill,sourcebillnumber,errorresult,username,isexceptionreport\", null, null]}}]"));
        String out = HostJob.run(job);
        // The class-not-found error reaches the caller wrapped in KDException.
        assertTrue(out.contains("error kd.bos.exception.KDException: java.lang.ClassNotFoundException: kd.fi.cas.writeback.NoSuchWriteBack"), out);
        // No bill gets its flag set when the plugin fails.
        assertTrue(out.contains("  [101,\"0\"]\n  [102,\"0\"]\n  [103,\"0\"]\n"), out);
        // The transcript must end with one report row that has isexceptionreport 1.
        assertTrue(out.endsWith("  [\"收款单\",\"cas_recbill\",\"反写异常\",\"张三\",\"1\"]\n"), out);
    }

    @Test
    void aRefusalIsKeyedByBillAndAPluginThatCannotValidateIsSwitchedOff() {
        String out = HostJob.run(HostJobFiles.read("aicore-validate.json"));
        // The refusal comes back as a map from bill id 101 to its message.
        assertTrue(out.contains("returned {101:\"组织：总部，出纳应用2024年3期已经结账， 不允许直接删除凭证。\"}"), out);
        // The plugin's config entry shows impvalidate false afterwards.
        assertTrue(out.contains("{\"path\":\"kd.bos.ext.fi.ai.Voucher\",\"impvalidate\":false}"), out);
    }

    @Test
    void anExceptionReportNamesTheBillsTemplateAndUser() {
        String out = HostJob.run(HostJobFiles.read("aicore-exception-report.json"));
        // Rows are matched whole, column order included, so any change to either report's selected
        // fields fails these checks.
        assertTrue(out.contains("  [\"cas_recbill\",\"SK-101\",\"科目“1122”未映射\",5001,7,101,\"java.lang.IllegalStateException: 科目未映射\"]"), out);
        assertTrue(out.contains("  [\"收款单\",\"SK-102\",\"张三\",\"科目“1122”未映射\",\"5001\",\"收款单凭证模板\",\"MB-01\",102]"), out);
    }

    @Test
    void lookupsReadBothTrackers() {
        String out = HostJob.run(HostJobFiles.read("aicore-lookups.json"));
        // Each return is matched as printed, key and id order included; the two trackers' hits
        // come back under the keys EVT and DAP.
        assertTrue(out.contains("returned [9001,9003,9004]"), out);
        assertTrue(out.contains("returned {\"EVT\":[103],\"DAP\":[101]}"), out);
        assertTrue(out.contains("queryMergeVoucherIds[[9003]]\nreturned [9003]"), out);
        assertTrue(out.contains("returned DataSet [billid]\n  [101]\n  [102]\n  [103]\n"), out);
        assertTrue(out.contains("returned {\"cas_recbill\":[101,102,103],\"ar_finarbill\":[501]}"), out);
    }
}
