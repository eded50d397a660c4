/*
 * Runs reverse jobs from fixtures and checks the transcript: the licence gate, the per-bill
 * sub-ledger check and the handling of external model data.
 */
package kd.bos.ext.fi.ai.v2.fah.operation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Reversing events and entries: the licence, and the bills that have no subledger yet. */
class ReverseGLAndAcctJEValidatorTest {

    @Test
    void withoutTheLicenceNothingIsReversedAndBillsWithoutSubledgerAreRefused() {
        String out = HostJob.run(HostJobFiles.read("fah-reverse.json"));
        // Without the licence, an error notice follows the confirmation and the operation stops.
        assertTrue(out.contains("""
            event {"confirmCallBack":"Yes"}
              ar_finarbill: error notice 没有“财务+供应链+制造分组”中“会计事件库”应用许可，请联系管理员。
              ar_finarbill: operation reverseglandacctje stopped
            """), out);
        // Bill 1 succeeds and bill 2 has no sub-ledger, so overall success is false and only id 1
        // is listed as successful.
        assertTrue(out.endsWith("""
            result success false, success ids [1], bill numbers {1:"AR-001"}, message null
              Error on 2: 尚未生成子分类账。
            """), out);
    }

    @Test
    void externalDataIsCheckedAgainstTheTrackerOfItsModel() {
        String out = HostJob.run(HostJobFiles.read("fah-extdata.json"));
        // The creation parameter form opens for the external entity, while multi-select and
        // old-model data only get tips.
        assertTrue(out.contains("ai_event: show form fah_evt_create_param (Modal) params {\"entityId\":\"fah_e_sales\""), out);
        assertTrue(out.contains("ai_event: tip 不支持多选模型外部数据生成子分类账并传总账。"), out);
        assertTrue(out.contains("ai_event: tip 不支持旧模型外部数据生成子分类账并传总账。"), out);
        // Of ids 11 to 13, only 12 lacks a sub-ledger, and its error names its number instead of a
        // bill number.
        assertTrue(out.endsWith("""
            result success false, success ids [11,13], bill numbers {}, message null
              Error on 12: 编号“EXT-12”尚未生成子分类账。
            """), out);
    }
}
