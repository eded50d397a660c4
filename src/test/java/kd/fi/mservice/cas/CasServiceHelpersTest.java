/*
 * Calls the cashier app's SDK helpers, and the expense app's contact helper, through the host with
 * canned replies. It checks the arguments each one dispatched and what it returned or threw.
 */
package kd.fi.mservice.cas;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;

/** The cashier app's SDK calls, and the expense app's contact lookup. */
class CasServiceHelpersTest {

    @Test
    void bankBillStatusGoesOutAsJsonAndComesBackAsAResult() {
        String out = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "cas", "service": "casEbService", "method": "syncBankBillStatus",
                          "reply": "{\\"bankBillId\\":8,\\"statusCode\\":\\"SUCCESS\\"}"}],
             "call": {"class": "kd.fi.mservice.cas.ebservice.EBServiceHelper", "method": "syncBankBillStatus",
                      "args": [{"entityType": "cas_paybill", "payBillId": 3, "bankBillId": 8}]}}""");
        // The entity type goes out as its own argument and the rest of the request as JSON text,
        // which is why payBillId appears escaped. The JSON text the service answers is parsed back
        // into a result with bankBillId and statusCode.
        assertTrue(out.contains("dispatched fi/cas/casEbService/syncBankBillStatus[\"cas_paybill\",\"{"), out);
        assertTrue(out.contains("\\\"payBillId\\\":3"), out);
        assertTrue(out.contains("returned {\"bankBillId\":8,"), out);
        assertTrue(out.contains("\"statusCode\":\"SUCCESS\""), out);
    }

    @Test
    void manualReconciliationAndBalancesPassTheirArgumentsInOrder() {
        String check = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "cas", "service": "checkByHandService", "method": "reverseCheck", "reply": [{"id": 1, "ok": true}]}],
             "call": {"class": "kd.fi.mservice.cas.check.CheckByHandServiceHelper", "method": "reverseCheck", "args": [[{"id": 1}]]}}""");
        assertTrue(check.contains("returned [{\"id\":1,\"ok\":true}]"), check);
        String balance = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "cas", "service": "BalanceCountService", "method": "getJournalBalanceBatch",
                          "reply": {"1_2_3": 100.25}, "replyType": "java.util.HashMap<java.lang.String,java.math.BigDecimal>"}],
             "call": {"class": "kd.fi.mservice.cas.journal.JournalBalanceServiceHelper", "method": "getJournalBalanceBatch",
                      "args": [[1], [2], [3], "2026-12-31"]}}""");
        // The date string goes out with a midnight time added. The reply is read as a String to
        // BigDecimal map, as replyType names, and 100.25 comes back exactly.
        assertTrue(balance.contains("getJournalBalanceBatch[[1],[2],[3],\"2026-12-31 00:00:00\"]"), balance);
        assertTrue(balance.contains("returned {\"1_2_3\":100.25}"), balance);
    }

    @Test
    void userCompanyLookupFailsWhenTheServiceAnswersNothing() {
        // With no reply given, the service answers nothing and the helper fails with a
        // NullPointerException. The output reports the error, and run still returns.
        String out = HostJob.run("""
            {"call": {"class": "kd.fi.mservice.er.contract.ContactIscServiceHelper", "method": "getUserCompnyInfo", "args": [42]}}""");
        assertTrue(out.contains("dispatched fi/er/ContactIscServiceImpl/getUserCompnyInfo[42]"), out);
        assertTrue(out.contains("error java.lang.NullPointerException"), out);
    }
}
