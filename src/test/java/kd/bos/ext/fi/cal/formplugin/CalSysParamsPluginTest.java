/*
 * Drives the cost-accounting parameter form from fixture jobs and checks its transcript and the
 * stored records. Bill type pickers are limited by the setting, and out-of-range values are
 * reverted and rejected. Confirming or refusing the multi-factory switch sets and locks the field
 * or restores it. A changed discharge type is written to cost records unless vouchers on purchases
 * in the period block it.
 */
package kd.bos.ext.fi.cal.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;
import kd.bos.servicehelper.QueryServiceHelper;

/** The cost-accounting parameters: bill type pickers, field rules and the discharge type change. */
class CalSysParamsPluginTest {

    @Test
    void aChangedDischargeTypeIsWrittenToTheCostRecordsOfTheOrgsWithoutTheirOwnParameters() {
        String out = HostJob.run(HostJobFiles.read("misc-cal-params.json"));
        // The picker for costsumbilltype is filtered to ids 11 and 12 taken from the setting.
        assertTrue(out.contains("""
              cal_params: value costsumbilltype = 11
            event {"beforeF7Select":"costsumbilltype"}
            F7 costsumbilltype list bos_billtype filters [] filter id in (11,12)
            """), out);
        assertTrue(out.contains("cal_params: value handcostadjustbilltype = 22\n"), out);
        // The value 500000 is set back to 1000 and rejected, because the error caps the entry
        // count at 400,000.
        assertTrue(out.contains("""
              cal_params: value diffalloccols = "warehouse,storageorgunit,calorg,location,"
            event {"propertyChanged":"maxnumberentries","value":500000}
              cal_params: value maxnumberentries = 500000
              cal_params: value maxnumberentries = 1000
            error kd.bos.exception.KDBizException: 最大分录数不能超过40万
            """), out);
        // Confirming sets multifactoryaccount to true, refreshes it and disables the field.
        assertTrue(out.contains("""
            event {"confirmCallBack":"Yes"}
              cal_params: value multifactoryaccount = true
              cal_params: update view multifactoryaccount
              cal_params: enable false multifactoryaccount
            """), out);
        // 9002 is dated before its account's period, 9004 is not a purchase, 9005 belongs to an org with its own parameters
        assertTrue(out.contains("""
              [9001,"A"]
              [9002,"B"]
              [9003,"A"]
              [9004,"B"]
              [9005,"B"]
            """), out);
    }

    @Test
    void aVoucherOnAPurchaseInThePeriodBlocksTheChangeAfterTheEstimateModeIsLinked() {
        String out = HostJob.run(HostJobFiles.read("misc-cal-params-voucher.json"));
        // Once the estimate mode is linked, the discharge type combo offers only A and C.
        assertTrue(out.contains("cal_params: combo dischargetype items [A 单到冲回, C 不冲回]"), out);
        assertTrue(out.contains("error kd.bos.exception.KDBizException: 以下组织【华东公司】的采购、委外类单据已生成凭证，不允许修改存货暂估方式。"), out);
        // The blocked change rewrites no cost record to A.
        assertFalse(out.contains("\"A\"]"), out);
        // The estimate modes in the supply-chain parameters stay 101:B and 100:A after the refused
        // change.
        assertEquals("[101:B, 100:A]", QueryServiceHelper.query("bd_scmbizfin_param", "entry.org,entry.estimatebookmode", null)
                .stream().map(r -> r.get("entry.org") + ":" + r.get("entry.estimatebookmode")).toList().toString());
    }

    @Test
    void billTypesComeFromTheSettingAndARefusedConfirmRestoresTheOldValue() {
        JSONObject job = HostJobFiles.read("misc-cal-params.json");
        // An empty caloutbilltypes list leaves no outbound bill types to choose from, so setting
        // costsumbiztype fails.
        job.getJSONObject("data").getJSONArray("cal_setting").getJSONObject(0).put("caloutbilltypes", new JSONArray());
        job.getJSONObject("form").put("events", JSONArray.parseArray("""
            [{"propertyChanged": "costsumbiztype", "value": "X"}, {"propertyChanged": "handcostadjustbiztype", "value": "X"},
             {"propertyChanged": "multifactoryaccount", "value": true}, {"confirmCallBack": "No"}]"""));
        String out = HostJob.run(job);
        // X is replaced by B before the error that asks for outbound bill types to be maintained.
        assertTrue(out.contains("""
              cal_params: value costsumbiztype = "X"
              cal_params: value costsumbiztype = "B"
            error kd.bos.exception.KDBizException: 请通过财务云--存货核算--公共配置--核算单单据类型下维护出库核算单据
            """), out);
        // X for the hand adjustment becomes A, and its bill type defaults to 11.
        assertTrue(out.contains("""
              cal_params: value handcostadjustbiztype = "X"
              cal_params: value handcostadjustbiztype = "A"
              cal_params: value handcostadjustbilltype = 11
            """), out);
        // Answering No sets the switch back to false, refreshes it and enables the field again.
        assertTrue(out.contains("""
            event {"confirmCallBack":"No"}
              cal_params: value multifactoryaccount = false
              cal_params: update view multifactoryaccount
              cal_params: enable true multifactoryaccount
            """), out);
    }
}
