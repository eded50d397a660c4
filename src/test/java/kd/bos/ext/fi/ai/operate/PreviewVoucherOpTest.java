/*
 * Tests the preview-voucher operation of the bill list through host jobs built from
 * aiop-preview.json. The first test runs the fixture as it stands, then again with a tracker row
 * of voucher id 0 added. It checks that traced bills open their vouchers, that a mixed selection
 * is refused, and that other bills go through template selection to the preview list. The second
 * test swaps in RemotePreviewService, whose validator fails bills numbered ending in 4 and whose
 * execution always reports failure. It then checks the offer to trace the GL voucher and the
 * validator's error tip.
 */
package kd.bos.ext.fi.ai.operate;

import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** Previewing the vouchers of bills with the voucher templates. */
class PreviewVoucherOpTest {

    /** The preview service of the voucher app, as far as these tests need it. */
    public static class RemotePreviewService extends EntityOperateService {
        /**
         * Fails every bill whose billno ends in 4; the second test adds bill AR-4 so that
         * previewing it shows this message as a tip.
         */
        @Override
        protected void addDefaultValidator(List<AbstractValidator> validators) {
            validators.add(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity bill : getDataEntities()) {
                        if (bill.getDataEntity().getString("billno").endsWith("4")) {
                            addMessage(bill, "单据未审核，不能预览凭证。", ErrorLevel.Error);
                        }
                    }
                }
            });
        }

        @Override
        protected void executeOperate(DynamicObject[] dataEntities) {
            // Marks the result failed with one fixed message whatever the bills are; for bill 3
            // the expected transcript shows this leading to a confirm that offers to trace the GL
            // voucher, not an error tip.
            getOperationResult().setSuccess(false);
            getOperationResult().setMessage("单据在所有委托核算账簿下都已生成凭证。");
        }
    }

    @Test
    void generatedBillsAreTracedAndOthersPreviewedWithTheChosenTemplatesAlsoWhenOnlyPreviewedBefore() {
        // The text block has a trailing backslash, so no newline is required after the list of
        // vouchers 9001 and 9002, and the Yes reply must come directly before that gl_voucher tab.
        String out = HostJob.run(HostJobFiles.read("aiop-preview.json"));
        assertTrue(out.contains("""
            event {"confirmCallBack":"Yes"}
              ar_finarbill_list: show form gl_voucher (MainNewTabPage) filters [] bills of gl_voucher linked [9001,9002]\
            """), out);
        // Selecting generated and ungenerated bills together gives this refusal tip.
        assertTrue(out.contains("tip 所选单据存在已生成凭证和未生成凭证，不支持预览。"), out);
        // Bill 3 alone gets the template chooser on page1 with previewvoucher as its operation
        // key.
        assertTrue(out.contains("show form ai_selecttemplate (Modal) params {\"entityname\":\"ar_finarbill\","
                + "\"operationKey\":\"previewvoucher\",\"pageId\":\"page1\",\"sourceId\":\"[3]\""), out);
        // The preview list opens in view mode for bill 3 with tempId 501; the voucher param is a
        // JSON string holding the previews of templates 501 and 502, escaped again inside the
        // params.
        assertTrue(out.contains("ar_finarbill_list: show form ai_previewvoucherlist (MainNewTabPage) VIEW params {\"billId\":\"3\","
                + "\"entityname\":\"ar_finarbill\",\"isevent\":\"false\",\"preView_operateKey\":\"previewvoucher\",\"tempId\":\"501\","
                + "\"voucher\":\"{\\\"preview1\\\": \\\"{voucher of template 501}\\\", \\\"preview2\\\": \\\"{voucher of template 502}\\\"}\"}"), out);

        JSONObject previewedOnly = HostJobFiles.read("aiop-preview.json");
        // A tracker row for bill 3 with voucher id 0 counts as previewed only: the mixed-selection
        // tip and the template chooser still appear, so such a row is not taken as a generated
        // voucher.
        previewedOnly.getJSONObject("data").getJSONArray("ai_daptracker").add(JSON.parseObject(
                "{\"id\": 3, \"sourcebillid\": 3, \"billtype\": \"ar_finarbill\", \"voucherid\": 0}"));
        out = HostJob.run(previewedOnly);
        assertTrue(out.contains("tip 所选单据存在已生成凭证和未生成凭证，不支持预览。"), out);
        assertTrue(out.contains("show form ai_selecttemplate (Modal)"), out);
    }

    @Test
    void whenThePreviewServiceFindsEveryBookDoneTheVouchersAreOfferedElseItsFirstErrorIsShown() {
        JSONObject job = HostJobFiles.read("aiop-preview.json");
        job.getJSONObject("entities").getJSONObject("ar_finarbill").getJSONArray("operations").getJSONObject(0)
                .put("service", RemotePreviewService.class.getName());
        job.getJSONObject("data").getJSONArray("ar_finarbill").add(JSON.parseObject("{\"id\": 4, \"billno\": \"AR-4\"}"));
        job.getJSONArray("replies").getJSONObject(0).put("reply", new JSONObject());
        // Previews bill 3 and answers Yes, then previews bill 4.
        job.getJSONObject("form").put("events", JSON.parseArray("""
            [{"select": [3]}, {"operation": "previewvoucher"}, {"confirmCallBack": "Yes"},
             {"select": [4]}, {"operation": "previewvoucher"}]"""));
        // An event tracker row for bill 3 with status 4 and GL header 9001; this is the voucher
        // that the confirm offers and the Yes reply opens.
        job.put("sql", JSON.parseObject("{\"t_fah_evt_tracker\": [{\"fsrc_billtype\": \"ar_finarbill\", \"fsrc_billid\": 3,"
                + " \"fstatus\": \"4\", \"fgl_header_id\": 9001}]}"));
        String out = HostJob.run(job);
        assertTrue(out.contains("""
              ar_finarbill_list: confirm 已生成总账凭证，是否联查？ (OKCancel, Default, call-back contentChange1)
            """), out);
        // The Yes reply opens voucher 9001 read-only, with the right checked against the gl app.
        assertTrue(out.contains("""
            event {"confirmCallBack":"Yes"}
              ar_finarbill_list: show form gl_voucher (MainNewTabPage) bill 9001 VIEW has right params {"checkRightAppId":"gl"}
            """), out);
        // Bill 4's validator error comes back as the tip.
        assertTrue(out.contains("ar_finarbill_list: tip 单据未审核，不能预览凭证。"), out);
    }
}
