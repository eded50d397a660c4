/*
 * Tests FahAiTrackerDao against the ai database. It covers deleting trackers and business vouchers
 * by GL voucher id, collecting bills whose events were not pushed, and resetting the event status
 * of bills whose event vouchers are deleted. Each test first calls load, then seeds tables with
 * plain SQL and reads them back through ids.
 */
package kd.bos.ext.fi.ai.v2.fah.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;
import kd.bos.servicehelper.QueryServiceHelper;

/** The voucher trackers of event accounting. */
class FahAiTrackerDaoTest {

    private static final DBRoute AI = DBRoute.of("ai");

    /**
     * Collects column 0 of each row as a long, in the order the query returns them;
     * try-with-resources closes the data set.
     */
    private static List<Long> ids(String sql) {
        List<Long> ids = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", AI, sql)) {
            for (Row r : ds) {
                ids.add(r.getLong(0));
            }
        }
        return ids;
    }

    private static void load() {
        // Runs fah-reg-org.json without its call, adding an evtstatus reference field, a
        // gl_voucher entity, and status 1003 on bills 1 and 2.
        JSONObject job = HostJobFiles.read("fah-reg-org.json");
        job.remove("call");
        job.getJSONObject("entities").getJSONObject("ar_finarbill").getJSONObject("fields")
                .put("evtstatus", JSON.parseObject("{\"ref\": \"fah_evtstatus\"}"));
        job.getJSONObject("entities").put("gl_voucher", JSON.parseObject("{\"fields\": {\"billno\": \"string\"}}"));
        job.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).put("evtstatus", 1003);
        job.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(1).put("evtstatus", 1003);
        HostJob.run(job);
    }

    @Test
    void theVouchersOfOneOrgGoWithTheirEntries() {
        load();
        // Business vouchers 1 and 2 belong to org 100 and voucher 3 to org 200; each has one entry
        // and one subentry.
        DB.execute(AI, "insert into t_ai_bizvoucher (fid, fglvoucherid, forgid, fbookeddate) values"
                + " (1, 501, 100, '2024-03-01'), (2, 502, 100, '2024-03-05'), (3, 503, 200, '2024-03-05')");
        DB.execute(AI, "insert into t_ai_bizvoucherentry (fentryid, fid) values (11, 1), (12, 2), (13, 3)");
        DB.execute(AI, "insert into t_ai_bizvouchersubentry (fentryid) values (11), (12), (13)");
        DB.execute(AI, "insert into t_ai_daptracker (fsourcebillid, fbilltype, fvoucherid, forgid) values"
                + " (1, 'ar_finarbill', 501, 100), (2, 'ar_finarbill', 502, 100), (3, 'ar_finarbill', 503, 200)");
        // With org 100 and true, only that org's data goes: business vouchers 1 and 2, entries 11
        // and 12, and the trackers of 501 and 502. Everything of 503 under org 200 stays, although
        // its id was passed.
        FahAiTrackerDao.deleteDapTrackerAndBizVch(100L, List.of(501L, 502L, 503L), true);
        assertEquals(List.of(3L), ids("select fid from t_ai_bizvoucher"));
        assertEquals(List.of(13L), ids("select fentryid from t_ai_bizvoucherentry"));
        assertEquals(List.of(13L), ids("select fentryid from t_ai_bizvouchersubentry"));
        assertEquals(List.of(503L), ids("select fvoucherid from t_ai_daptracker"));
        // This call removes the tracker of 503 but leaves business voucher 3 and its entries in
        // place.
        FahAiTrackerDao.deleteDapTrackerAndBizVch(null, List.of(503L), false);
        assertEquals(List.of(3L), ids("select fid from t_ai_bizvoucher"));
        assertEquals(List.of(), ids("select fvoucherid from t_ai_daptracker"));
    }

    @Test
    void onlyBillsWithNothingButUnpushedEventsAreCollected() {
        load();
        // Bill 1 has rows of systype 0 and 8, bill 2 only a row of systype 9, and bill 3 a row of
        // status 1; only bill 2 is collected.
        DB.execute(AI, "insert into t_fah_evt_tracker (fsrc_billtype, fsrc_billid, fsrc_systype, fstatus) values"
                + " ('ar_finarbill', 1, '0', '4'), ('ar_finarbill', 1, '8', '4'), ('ar_finarbill', 2, '9', '4'),"
                + " ('ar_finarbill', 3, '8', '1')");
        assertEquals(Set.of(2L), FahAiTrackerDao.collectNotPushBillIds(List.of(1L, 2L, 3L), "ar_finarbill"));
    }

    @Test
    void deletingEventVouchersSetsTheirBillsBackToNew() {
        load();
        // Bill 1's tracker has status 4 and bill 2's has status 1.
        DB.execute(AI, "insert into t_fah_evt_tracker (fsrc_billtype, fsrc_billid, fstatus, fgl_header_id) values"
                + " ('ar_finarbill', 1, '4', 501), ('ar_finarbill', 2, '1', 502)");
        FahAiTrackerDao.deleteNewEventVoucherProcess(List.of(501L, 502L));
        // Only bill 1 goes back to 1000; bill 2, whose tracker has status 1, keeps 1003, and only
        // the first two bills are compared.
        assertEquals("[ar_finarbill{id=1, evtstatus=1000}, ar_finarbill{id=2, evtstatus=1003}]",
                QueryServiceHelper.query("ar_finarbill", "id, evtstatus", null, "id").subList(0, 2).toString());
    }
}
