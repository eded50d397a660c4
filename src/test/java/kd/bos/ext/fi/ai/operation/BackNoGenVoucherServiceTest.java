/*
 * Tests cancelling "do not generate a voucher" by running aiop-back-nogen.json and reading the
 * _dapn and _dapw tables of ar_finarbill back from the transcript. Removing the
 * t_meta_mainentityinfo seed makes the run only warn and leave both tables unchanged.
 */
package kd.bos.ext.fi.ai.operation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Cancelling "do not generate a voucher": bills leave <table>_dapn; audited ones enter <table>_dapw. */
class BackNoGenVoucherServiceTest {

    @Test
    void billsLeaveTheNoVoucherListAndAuditedOnesWaitForAVoucher() {
        // Bills 1 and 2 succeed. Bill 3 fails for having no no-voucher mark, and bill 4 for an
        // existing voucher, so only bill 4 stays in _dapn. Only bill 1 enters _dapw, with org 100
        // and operation audit; bill 2 does not enter it even though it succeeded.
        String out = HostJob.run(HostJobFiles.read("aiop-back-nogen.json"));
        assertTrue(out.contains("""
            result success false, success ids [1,2], bill numbers {1:"AR-1",2:"AR-2"}, message null
              Error on 3: 未设置不生成凭证，不能取消不生成。
              Error on 4: 已生成凭证，不能操作“取消不生成凭证”。
            query select fsourcebillid from t_ar_finarbill_dapn order by fsourcebillid
              [4]
            query select fsourcebillid, forgid, fbilltype, foper from t_ar_finarbill_dapw order by fsourcebillid
              [1,100,"ar_finarbill","audit"]
            """), out);
    }

    @Test
    void aBillTypeWithoutItsNoVoucherTableChangesNothing() {
        JSONObject job = HostJobFiles.read("aiop-back-nogen.json");
        // Without these rows the bill type is taken as not generating vouchers: a warning with no
        // bill id appears, _dapn keeps bills 1, 2 and 4, and _dapw stays empty.
        job.getJSONObject("sql").remove("t_meta_mainentityinfo");
        String out = HostJob.run(job);
        assertTrue(out.contains("  Warning on null: 当前单据类型的“参与生成凭证”参数未勾选"), out);
        assertTrue(out.contains("""
            query select fsourcebillid from t_ar_finarbill_dapn order by fsourcebillid
              [1]
              [2]
              [4]
            query select fsourcebillid, forgid, fbilltype, foper from t_ar_finarbill_dapw order by fsourcebillid
            """), out);
    }
}
