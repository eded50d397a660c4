/*
 * Runs the op-risk-trade.json host job, which submits three sales-order bills and answers the
 * queryErrorPolicy call to fi/psa/FakeTransWarnRpcService from its replies list. Each test edits
 * that reply or drops it. It then checks which bill ids end up in success ids and which get an
 * error built from the bill number and the policy names.
 */
package kd.bos.ext.fi.operation.bizrule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** The suspected fake trade rule on a bill's submit. */
class PsaRiskTradeWarnActionTest {

    @Test
    void billsTheErrorPolicyNamesStopAndTheOthersGoOn() {
        String out = HostJob.run(HostJobFiles.read("op-risk-trade.json"));
        // The dispatch line shows that the service is asked with errorcontrol and the entity
        // sm_salorder, ahead of the bill id list.
        assertTrue(out.contains("dispatched fi/psa/FakeTransWarnRpcService/queryErrorPolicy[\"errorcontrol\",\"sm_salorder\",["), out);
        assertTrue(out.contains("result success false, success ids [3000000000002], bill numbers {3000000000002:\"XS-002\"}"), out);
        assertTrue(out.contains("  Error on 3000000000001: 单据编号“XS-001”疑似存在。循环交易、关联方交易，禁止业务流转，请查看虚假贸易分析详情。"), out);
        assertTrue(out.contains("  Error on 3000000000003: 单据编号“XS-003”疑似存在。虚开发票，禁止业务流转，请查看虚假贸易分析详情。"), out);
    }

    @Test
    void aPolicyWithoutNamesOrForOtherBillsStopsOnlyTheBillsItNames() {
        JSONObject job = HostJobFiles.read("op-risk-trade.json");
        JSONArray reply = job.getJSONArray("replies").getJSONObject(0).getJSONArray("reply");
        // After removing the first policy and emptying the names of the next one, only bill
        // 3000000000003 is stopped, and its message has nothing before the comma.
        reply.remove(0);
        reply.getJSONObject(0).put("policyNameList", new JSONArray());
        String out = HostJob.run(job);
        assertTrue(out.contains("  Error on 3000000000003: 单据编号“XS-003”疑似存在。，禁止业务流转，请查看虚假贸易分析详情。"), out);
        assertTrue(out.contains("success ids [3000000000001,3000000000002]"), out);

        // With the last policy also removed, the reply is an empty list, so all three bills pass.
        reply.remove(0);
        String none = HostJob.run(job);
        assertTrue(none.contains("result success true, success ids [3000000000001,3000000000002,3000000000003]"), none);
    }

    @Test
    void aFailedScreeningLetsTheBillsThrough() {
        JSONObject job = HostJobFiles.read("op-risk-trade.json");
        // Without replies the call gets no answer, and the rule lets every bill through without an
        // error line.
        job.remove("replies");
        String out = HostJob.run(job);
        assertTrue(out.contains("dispatched fi/psa/FakeTransWarnRpcService/queryErrorPolicy"), out);
        assertTrue(out.contains("result success true, success ids [3000000000001,3000000000002,3000000000003]"), out);
        assertFalse(out.contains("Error on"), out);
    }
}
