/*
 * Tests the delete-voucher operation of the bill list by running host jobs built from
 * aiop-delete.json and checking the returned transcript for confirms, notices, forms and
 * refreshes. The job helper edits that fixture so its first operation runs RemoteDeleteService.
 * That service's validator fails bills whose posted flag is set. Its execution reports how many
 * bills carry the noevent flag, under the custom-data key fahNotPushVchCount.
 */
package kd.bos.ext.fi.ai.operate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;
import kd.bos.service.operation.EntityOperateService;

/** Deleting the vouchers of bills. */
class DeleteVoucherTest {

    /**
     * The delete service of the voucher app, as far as these tests need it: a posted voucher stays,
     * and bills without events are counted as not pushed.
     */
    public static class RemoteDeleteService extends EntityOperateService {
        /**
         * Adds one validator that gives an error-level message to every selected bill whose posted
         * field is true; the third test sets posted on bill 1 to get this failure.
         */
        @Override
        protected void addDefaultValidator(List<AbstractValidator> validators) {
            validators.add(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity bill : getDataEntities()) {
                        if (bill.getDataEntity().getBoolean("posted")) {
                            addMessage(bill, "凭证已过账，不能删除。", ErrorLevel.Error);
                        }
                    }
                }
            });
        }

        @Override
        protected void executeOperate(DynamicObject[] dataEntities) {
            // Counts the bills whose noevent flag is true: with bill 1 flagged and bill 2 not,
            // this gives 1, and the second test expects a notice of one bill deleted and one
            // needing no voucher.
            long notPushed = Arrays.stream(dataEntities).filter(bill -> bill.getBoolean("noevent")).count();
            // The count goes into custom data as a string, and the notice text the second test
            // checks changes with it, from one bill to two.
            getOperationResult().getCustomData().put("fahNotPushVchCount", String.valueOf(notPushed));
        }
    }

    @Test
    void theVouchersOfTheSelectedBillsAreDeletedRightAway() {
        // Runs the fixture unchanged; the text block is matched as one string, so the confirm, the
        // Yes reply, the success notice and the refresh must appear in this order with nothing
        // between them.
        String out = HostJob.run(HostJobFiles.read("aiop-delete.json"));
        assertTrue(out.contains("""
              ar_finarbill_list: confirm 确定要删除已生成的所有凭证吗？ (YesNo, Delete, call-back operation deletevoucher)
            event {"confirmCallBack":"Yes"}
              ar_finarbill_list: success notice 删除凭证成功。
              ar_finarbill_list: refresh
            """), out);
    }

    @Test
    void billsWithoutEventsAreCountedApart() {
        // Bill 1 has no events and bill 2 is ordinary, so the counts come out one and one.
        JSONObject job = job("{\"noevent\": true}", "{}");
        String out = HostJob.run(job);
        assertTrue(out.contains("success notice 1张删除成功，1张无需生成，仅删除事件数据。"), out);
        // Flags bill 2 as well on the same job object and runs it again; with both flagged, the
        // notice names only the two bills needing no voucher and no deleted count.
        job.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(1).put("noevent", true);
        out = HostJob.run(job);
        assertTrue(out.contains("success notice 2张无需生成，仅删除事件数据。"), out);
    }

    @Test
    void aFailedBillWhoseVoucherAlsoBelongsToAnUnselectedBillAsksToDeleteThatOneToo() {
        JSONObject job = job("{\"posted\": true}", "{}");
        job.remove("systemProperties");
        // Voucher 9001 is tracked for bill 1 and also for bill 5, which is not selected; this
        // shared voucher is what leads the failed run to the confirm form.
        job.put("sql", JSON.parseObject("{\"t_ai_daptracker\": [{\"fsourcebillid\": 1, \"fbilltype\": \"ar_finarbill\","
                + " \"fvoucherid\": 9001}, {\"fsourcebillid\": 5, \"fbilltype\": \"ar_finarbill\", \"fvoucherid\": 9001}]}"));
        // Appends a closed call-back event for page1 whose result data is a success flag; the
        // escaping is nested because that data is a JSON string inside a JSON string inside the
        // event.
        job.getJSONObject("form").getJSONArray("events").add(JSON.parseObject("{\"closedCallBack\": "
                + "\"{\\\"pageid\\\": \\\"page1\\\", \\\"operationresultdata\\\": \\\"{\\\\\\\"success\\\\\\\": true}\\\"}\"}"));
        String out = HostJob.run(job);
        // The failure line must be followed directly by the ai_deletevoucher_confirm modal, whose
        // params start with the entity name.
        assertTrue(out.contains("ar_finarbill_list: operation deletevoucher failed for [2]; 1 凭证已过账，不能删除。\n"
                + "  ar_finarbill_list: show form ai_deletevoucher_confirm (Modal) params {\"entityname\":\"ar_finarbill\","), out);
        // The form's params end with page1 and source ids 1 and 2, and its call-back goes to
        // DeleteVoucher under the form's own key.
        assertTrue(out.contains("\"pageid\":\"page1\",\"sourceId\":\"[1,2]\"} call-back kd.bos.ext.fi.ai.operate.DeleteVoucher"
                + " ai_deletevoucher_confirm"), out);
        // After the queued close call-back, the deletion finishes with a success notice and a
        // refresh.
        assertTrue(out.contains("""
              ar_finarbill_list: success notice 删除凭证成功。
              ar_finarbill_list: refresh
            """), out);
    }

    /** The delete job, its bills 1 and 2 given those values, the operation run by RemoteDeleteService. */
    private static JSONObject job(String bill1, String bill2) {
        JSONObject job = HostJobFiles.read("aiop-delete.json");
        JSONObject entity = job.getJSONObject("entities").getJSONObject("ar_finarbill");
        // Declares posted and noevent as boolean fields so the bill rows can carry these values.
        entity.getJSONObject("fields").putAll(JSON.parseObject("{\"posted\": \"boolean\", \"noevent\": \"boolean\"}"));
        // Routes the first operation of ar_finarbill to RemoteDeleteService by its class name.
        entity.getJSONArray("operations").getJSONObject(0).put("service", RemoteDeleteService.class.getName());
        // Merges the given JSON into bill rows 0 and 1; passing "{}" leaves a row as the fixture
        // has it.
        job.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).putAll(JSON.parseObject(bill1));
        job.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(1).putAll(JSON.parseObject(bill2));
        return job;
    }
}
