/*
 * Runs list-form jobs through HostJob and checks the printed form transcript. Without the required
 * licences, each generate or preview mode is refused with its own message. With them, the
 * background job form opens and its vouchers open in a list. Separate single-bill runs each open
 * the tip form and refresh the list, and a failed result is shown with each error's pk and
 * message.
 */
package kd.bos.ext.fi.ai.operate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Generating vouchers from a list: the licence checks, then the job's or the tip form's outcome. */
class BuildVoucherTest {

    @Test
    void withoutALicenceNeitherWayOfGeneratingRuns() {
        String out = HostJob.run(HostJobFiles.read("aiop-generate-licence.json"));
        // Modes 2 and 1 are refused with different licence messages, the first as an error notice
        // and the second as a tip.
        assertTrue(out.contains("""
              ar_finarbill_list: operation generatevoucher {create_mode=2}
              ar_finarbill_list: error notice 没有“财务+供应链+制造分组”中“会计事件库”应用许可，请联系管理员。
            """), out);
        assertTrue(out.contains("""
              ar_finarbill_list: operation generatevoucher {create_mode=1}
              ar_finarbill_list: tip 没有“财务会计专业分组”许可，请联系管理员。
            """), out);
        // Preview in mode 2 is refused the same way as generate in mode 2.
        assertTrue(out.contains("""
              ar_finarbill_list: operation previewvoucher {create_mode=2}
              ar_finarbill_list: error notice 没有“财务+供应链+制造分组”中“会计事件库”应用许可，请联系管理员。
            """), out);
    }

    @Test
    void theJobsVouchersOpenInAList() {
        String out = HostJob.run(HostJobFiles.read("aiop-generate.json"));
        // The background job form opens as a modal that can be stopped or sent to the background.
        assertTrue(out.contains("show form jobform (Modal) params {\"canBackground\":true,\"canStop\":true,"
                + "\"clickClassName\":\"kd.fi.ai.task.BuildVoucherTaskClick\",\"job\":\"生成凭证: REALTIME task "
                + "kd.fi.ai.task.BuildVoucherTask of app ai run by user 7 (zh_CN)\""), out);
        // The backslash at the end of the last text-block line joins it to the closing quotes, so
        // the expected text ends right after the id list with no newline.
        assertTrue(out.contains("""
              ar_finarbill_list: success notice 生成凭证成功。
              ar_finarbill_list: refresh
              ar_finarbill_list: show form gl_voucher (MainNewTabPage) filters [] bills of gl_voucher linked [9001,9002]\
            """), out);
    }

    @Test
    void aSingleVoucherOpensOnlyWithEntriesAndAFailureShowsTheResult() {
        JSONObject job = HostJobFiles.read("aiop-generate.json");
        job.getJSONArray("replies").remove(0);
        // Adds a permission table and grants user 7 a permission item on gl_voucher in org 100.
        job.getJSONObject("entities").put("host_permission", JSON.parseObject("{\"fields\": {\"user\": \"long\","
                + " \"app\": \"string\", \"entity\": \"string\", \"permitem\": \"string\", \"org\": \"long\"}}"));
        job.getJSONObject("data").put("host_permission", JSON.parseArray("[{\"user\": 7, \"app\": \"83bfebc8000017ac\","
                + " \"entity\": \"gl_voucher\", \"permitem\": \"4715a0df000000ac\", \"org\": 100}]"));
        // Three generate events: bill 1 succeeds, bill 2 succeeds, and a third run fails with an
        // error on pk 2. Each closedCallBack carries the tip form's result as JSON nested inside
        // escaped strings.
        job.getJSONObject("form").put("events", JSON.parseArray("""
            [{"select": [1]}, {"operation": "generatevoucher", "option": {"tempId": "{}"}},
             {"closedCallBack": "{\\"OperationResult\\": \\"{\\\\\\"success\\\\\\": true}\\", \\"billids\\": \\"[1]\\", \\"pageid\\": \\"page1\\"}"},
             {"select": [2]}, {"operation": "generatevoucher", "option": {"tempId": "{}"}},
             {"closedCallBack": "{\\"OperationResult\\": \\"{\\\\\\"success\\\\\\": true}\\", \\"billids\\": \\"[2]\\", \\"pageid\\": \\"page1\\"}"},
             {"operation": "generatevoucher", "option": {"tempId": "{}"}},
             {"closedCallBack": "{\\"OperationResult\\": \\"{\\\\\\"success\\\\\\": false, \\\\\\"allErrorInfo\\\\\\": [{\\\\\\"pkValue\\\\\\": 2, \\\\\\"message\\\\\\": \\\\\\"No template\\\\\\"}]}\\", \\"pageid\\": \\"page1\\"}"}]
            """));
        String out = HostJob.run(job);
        // The tip form opens with the selected bill ids.
        assertTrue(out.contains("show form ai_genvchtip (Modal) params {\"entityid\":\"ar_finarbill\",\"ids\":\"[1]\""), out);
        // After bill 1, voucher 9001 opens for editing with the gl right check, and then its
        // entity is fetched.
        assertTrue(out.contains("""
              ar_finarbill_list: refresh
              ar_finarbill_list: show form gl_voucher (MainNewTabPage) bill 9001 EDIT has right params {"checkRightAppId":"gl"}
              dispatched fi/ai/BuildVoucherService/getVoucherEntity[9001]
            """), out);
        // After bill 2, voucher 9002's entity is fetched right after the refresh, with no voucher
        // form opened in between.
        assertTrue(out.contains("""
              ar_finarbill_list: refresh
              dispatched fi/ai/BuildVoucherService/getVoucherEntity[9002]
            """), out);
        // A failed result lists each error's pk and message, and the list is refreshed after it.
        assertTrue(out.contains("""
              ar_finarbill_list: operation result 生成凭证 failed; 2 No template
              ar_finarbill_list: refresh
            """), out);
    }
}
