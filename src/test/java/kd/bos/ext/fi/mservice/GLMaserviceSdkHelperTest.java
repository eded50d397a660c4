/*
 * These tests drive the GL facade class by name through HostJob. Each job is a JSON text block
 * that pairs canned service replies with one call and is run to a text log. The assertions search
 * that log for "dispatched" lines holding the service path and its serialized arguments,
 * "returned" lines holding the result, and "error" lines holding exceptions. The last test instead
 * runs HostLauncher on a stored job file and checks the objects it returns.
 */
package kd.bos.ext.fi.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;
import kd.bos.ext.fi.gl.mservice.param.AccountBookRes;
import kd.bos.host.HostLauncher;

/** The gl app's facade, one test a purpose. */
class GLMaserviceSdkHelperTest {

    /**
     * Each job's "class" field gets this fully qualified name through formatted, so the facade is
     * reached by name only.
     */
    private static final String GL = "kd.bos.ext.fi.mservice.GLMaserviceSdkHelper";

    @Test
    void agingAndBalanceReadTheJsonReplyOrFallBackToAnEmptyResult() {
        // The canned reply is a JSON string carrying code 500. The facade passes it back rather
        // than throwing, with data filled in as null.
        String aging = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "gl", "service": "AgingService", "method": "getAging",
                          "reply": "{\\"code\\":500,\\"message\\":\\"no book\\"}"}],
             "call": {"class": "%s", "method": "getAging", "args": [{"orgId": 1, "agingDayTo": 30}]}}""".formatted(GL));
        assertTrue(aging.contains("dispatched fi/gl/AgingService/getAging["), aging);
        // The doubly escaped tab and newline show that the argument map goes to the service as
        // pretty-printed JSON text, not as a map.
        assertTrue(aging.contains("\\t\\\"agingDayTo\\\":30,\\n"), aging);
        assertTrue(aging.contains("returned {\"code\":500,\"data\":null,\"message\":\"no book\"}"), aging);
        // No reply is registered for getSegAging here, and the log shows code 0, empty data and
        // the success message instead.
        String blank = HostJob.run("""
            {"call": {"class": "%s", "method": "getSegAging", "args": [{"orgId": 1}]}}""".formatted(GL));
        assertTrue(blank.contains("returned {\"code\":0,\"data\":{},\"message\":\"操作成功。\"}"), blank);
        // A bare JSON array reply to getBalance comes back as an empty map.
        String balance = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "gl", "service": "BalanceService", "method": "getBalance", "reply": "[]"}],
             "call": {"class": "%s", "method": "getBalance", "args": [{"orgId": 1}]}}""".formatted(GL));
        assertTrue(balance.contains("returned {}"), balance);
    }

    @Test
    void incomeProjectAmountChecksItsIdsAndTagsTheCall() {
        // The sixth argument is an empty id list, which must be rejected with KDBizException.
        String bad = HostJob.run("""
            {"call": {"class": "%s", "method": "getIncomeProjectAmount", "args": [1, 2, 3, 4, 5, []]}}""".formatted(GL));
        assertTrue(bad.contains("error kd.bos.exception.KDBizException: Invalid parameter, please check."), bad);
        // replyType tells the host how to deserialize the reply, so the map arrives with Long keys
        // and BigDecimal lists.
        String ok = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "gl", "service": "TaxReportService", "method": "getTaxReportAmount",
                          "reply": {"9": [10.5]}, "replyType": "java.util.HashMap<java.lang.Long,java.util.ArrayList<java.math.BigDecimal>>"}],
             "call": {"class": "%s", "method": "getIncomeProjectAmount", "args": [1, 2, 3, 0, 5, [9]]}}""".formatted(GL));
        // The facade appends the "gl_income" tag as a seventh argument after the caller's six.
        assertTrue(ok.contains("getTaxReportAmount[1,2,3,0,5,[9],\"gl_income\"]"), ok);
        assertTrue(ok.contains("returned {9:[10.5]}"), ok);
    }

    @Test
    void bookStateQueriesSkipTheServiceOnIncompleteInput() {
        // An empty fourth argument must stop the call before dispatch and make it return null.
        String missing = HostJob.run("""
            {"call": {"class": "%s", "method": "queryAcctBookCheckStatus", "args": [["100"], "1", "2026", ""]}}""".formatted(GL));
        assertFalse(missing.contains("dispatched"), missing);
        assertTrue(missing.contains("returned null"), missing);
        // With the operation "audit", the batch close init dispatches nothing.
        String otherOp = HostJob.run("""
            {"call": {"class": "%s", "method": "cashFlowBatchCloseInit", "args": ["audit", [100], 1]}}""".formatted(GL));
        assertFalse(otherOp.contains("dispatched"), otherOp);
        String closed = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "gl", "service": "GLAccountBookService", "method": "isAccountBookCloseBatch", "reply": {"100": true}}],
             "call": {"class": "%s", "method": "queryAcctBookCheckStatus", "args": [["100"], "1", "2026", "12"]}}""".formatted(GL));
        // With all four arguments present, they reach the service unchanged.
        assertTrue(closed.contains("isAccountBookCloseBatch[[\"100\"],\"1\",\"2026\",\"12\"]"), closed);
        assertTrue(closed.contains("returned {\"100\":true}"), closed);
    }

    @Test
    void reciprocalInitSendsOneMapPerBookAndParsesTheArray() {
        String out = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "gl", "service": "ReciprocalInitEndInitService", "method": "initCurrentBalance",
                          "reply": "[{\\"bookId\\":7,\\"success\\":true}]"}],
             "call": {"class": "%s", "method": "executeInitCurrentBalance",
                      "args": [[{"bookId": 7, "accountTableId": 8, "needEndInit": true}]]}}""".formatted(GL));
        // The list of one map is sent as a single JSON array string. Its keys appear sorted
        // (accountTableId, bookId, needEndInit), unlike the input order.
        assertTrue(out.contains("initCurrentBalance[\"[{\\\"accountTableId\\\":8,\\\"bookId\\\":7,\\\"needEndInit\\\":true}]\"]"), out);
        assertTrue(out.contains("\"bookId\":7"), out);
    }

    @Test
    void detailBalanceSendsAParamWithoutCurrencyOrPaging() {
        String out = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "gl", "service": "DetailBalanceService", "method": "getDetailBalance", "reply": "{\\"rows\\":[]}"}],
             "call": {"class": "%s", "method": "getDetailBalance", "args": [{"orgIds": [100], "bookTypeId": 1, "periodId": 3}]}}""".formatted(GL));
        // The param is built from orgIds, bookTypeId and periodId alone. Empty accountIds and
        // assgrps defaults lead the serialized text.
        assertTrue(out.contains("getDetailBalance[\"{\\\"accountIds\\\":[],\\\"assgrps\\\":{},\\\"bookTypeId\\\":1,"), out);
        assertTrue(out.contains("returned {\"rows\":[]}"), out);
    }

    @Test
    void checkedVoucherIdsNeedIds() {
        String bad = HostJob.run("""
            {"call": {"class": "%s", "method": "getCheckedVoucherIds", "args": [[]]}}""".formatted(GL));
        // An empty voucher id list fails with the same KDBizException as the income project check.
        assertTrue(bad.contains("error kd.bos.exception.KDBizException: Invalid parameter, please check."), bad);
    }

    @Test
    void accountBooksAreReadBackAsAccountBookRes() throws Exception {
        // Output goes to a null stream, so nothing is logged, and run returns the deserialized
        // result itself for direct inspection.
        List<?> books = (List<?>) new HostLauncher(new PrintStream(OutputStream.nullOutputStream()))
                .run(HostJobFiles.read("account-books.json").toJSONString());
        // The stored job yields two books, and the second must carry orgId 200 and current period
        // id 120240002.
        assertEquals(2, books.size());
        AccountBookRes second = (AccountBookRes) books.get(1);
        assertEquals(200L, second.getOrgId());
        assertEquals(120240002L, second.getCurrentPeriodId());
    }
}
