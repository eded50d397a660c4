/*
 * Tests the ict app facades AcctAmtServiceSdk, CfAmtServiceSdk and
 * VerifyStatisticsServiceExecutorSdk through inline host jobs. Each job stubs the remote reply
 * where needed, makes one call, and checks the dispatched path, the arguments and the printed
 * return. The tests cover how parameters are serialised, the checks that refuse bad input before
 * dispatch, and how an empty or unreadable reply is handled.
 */
package kd.bos.ext.fi.mservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;

/** Intercompany balance, cash flow and reconciliation statistics, called as another app calls them. */
class IctServiceSdkTest {

    @Test
    void accountAmountIsDecodedFromTheServicesBase64Reply() {
        // The stub's encoding field makes the reply arrive base64-encoded, and getAcctAmount must
        // turn it back into the list of maps printed below.
        String out = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "ict", "service": "AcctAmtService", "method": "getAcctAmt",
                          "reply": [{"account": "1001", "amount": 120.5}],
                          "replyType": "java.util.ArrayList<java.util.HashMap<java.lang.String,java.lang.Object>>",
                          "encoding": "java-base64"}],
             "call": {"class": "kd.bos.ext.fi.mservice.AcctAmtServiceSdk", "method": "getAcctAmount",
                      "args": [{"orgId": 100, "periodId": 7}]}}""");
        // The parameter is sent as JSON text, with bookTypeId 0 added beside the given orgId and
        // periodId.
        assertTrue(out.contains("dispatched fi/ict/AcctAmtService/getAcctAmt[\"{\\\"bookTypeId\\\":0,\\\"orgId\\\":100,\\\"periodId\\\":7}\"]"), out);
        assertTrue(out.contains("returned [{\"amount\":120.5,\"account\":\"1001\"}]"), out);
    }

    @Test
    void accountAmountChecksItsParameterAndWrapsABadReply() {
        // A null parameter is refused, and the missing dispatched line shows this happens before
        // the remote call.
        String missing = HostJob.run("""
            {"call": {"class": "kd.bos.ext.fi.mservice.AcctAmtServiceSdk", "method": "getAcctAmount", "args": [null]}}""");
        assertTrue(missing.contains("error kd.bos.exception.KDBizException: Invalid parameter, please check."), missing);
        assertTrue(!missing.contains("dispatched"), missing);
        // An empty parameter map passes the check and is dispatched. A reply that cannot be read
        // as the encoded list makes the helper throw its own KDBizException.
        String garbled = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "ict", "service": "AcctAmtService", "method": "getAcctAmt", "reply": "bm90IGEgbGlzdA=="}],
             "call": {"class": "kd.bos.ext.fi.mservice.AcctAmtServiceSdk", "method": "getAcctAmount", "args": [{}]}}""");
        assertTrue(garbled.contains("error kd.bos.exception.KDBizException: Get account amount failed, please check."), garbled);
    }

    @Test
    void cashFlowAmountGivesAnEmptyListForABlankReply() {
        // No reply stub is given, so the blank answer becomes an empty list.
        String out = HostJob.run("""
            {"call": {"class": "kd.bos.ext.fi.mservice.CfAmtServiceSdk", "method": "getCashFlowAmount",
                      "args": [{"orgId": 1, "cfitemIds": [5]}]}}""");
        assertTrue(out.contains("dispatched fi/ict/CfAmtService/getCashFlowAmount["), out);
        assertTrue(out.contains("returned []"), out);
    }

    @Test
    void cashFlowDetailRejectsAZeroIdBeforeDispatching() {
        // The zero second argument makes the call fail before dispatching.
        String bad = HostJob.run("""
            {"call": {"class": "kd.bos.ext.fi.mservice.CfAmtServiceSdk", "method": "getCashFlowDetailAmount",
                      "args": [1, 0, 3, [4], [5]]}}""");
        assertTrue(bad.contains("error kd.bos.exception.KDBizException: Invalid parameter, please check."), bad);
        String ok = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "ict", "service": "CfAmtService", "method": "getCashFlowAmount", "reply": "[{\\"amount\\":3}]"}],
             "call": {"class": "kd.bos.ext.fi.mservice.CfAmtServiceSdk", "method": "getCashFlowDetailAmount",
                      "args": [1, 2, 3, [4], [5, 6]]}}""");
        // With non-zero ids, the five arguments go through unchanged.
        assertTrue(ok.contains("dispatched fi/ict/CfAmtService/getCashFlowAmount[1,2,3,[4],[5,6]]"), ok);
        // The reply text is returned as a string, without being parsed.
        assertTrue(ok.contains("returned \"[{\\\"amount\\\":3}]\""), ok);
    }

    @Test
    void verifyStatisticsPassesTheIdsThrough() {
        String out = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "ict", "service": "VerifyStatisticsService", "method": "getVerifyStatistics", "reply": "{\\"verified\\":2}"}],
             "call": {"class": "kd.bos.ext.fi.mservice.VerifyStatisticsServiceExecutorSdk", "method": "getVerifyStatistics", "args": [1, 2, 3]}}""");
        // The three ids pass through unchanged, and the JSON reply comes back as an unparsed
        // string.
        assertTrue(out.contains("dispatched fi/ict/VerifyStatisticsService/getVerifyStatistics[1,2,3]"), out);
        assertTrue(out.contains("returned \"{\\\"verified\\\":2}\""), out);
    }
}
