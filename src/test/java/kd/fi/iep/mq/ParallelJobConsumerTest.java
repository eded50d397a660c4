/*
 * Feeds one queued parallel sub-task message to the host, then reads the fi database directly to
 * see how the job entry, the operation summary log and the detail logs were left. Every test
 * starts from the same fixture. The later tests edit it first, either to hand the message over as
 * a plain map or to change what the consumer finds. All table expectations go through rows, so
 * they are written in its format.
 */
package kd.fi.iep.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** One parallel sub-task, as the queue hands it over. */
class ParallelJobConsumerTest {

    /**
     * Builds a string from every row of the query. Each row is a Java list's toString, rows are
     * joined by one space, and an empty result gives "". For example, one row of two columns reads
     * [3, 0].
     */
    private static String rows(String sql) {
        return DB.query(DBRoute.of("fi"), sql, null, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row.toString());
            }
            return String.join(" ", rows);
        });
    }

    @Test
    void anEntryRunsItsBillsAndMovesThemFromFailedToDone() {
        String out = HostJob.run(HostJobFiles.read("iep-message.json"));
        // The message tagged #1 is acknowledged after its work is done.
        assertTrue(out.contains("ack fi/kd.fi.iep.paralleljob_queue#1\n"), out);
        assertEquals("[FINISHED]", rows("select fstatus from t_bd_paralleljobentry"));
        // Three bills succeeded and none failed. The detail log table is left empty, so no failure
        // record of these bills remains.
        assertEquals("[3, 0]", rows("select fsuccessbillqty, ffailbillqty from t_gl_intellopersumlog"));
        assertEquals("", rows("select fid from t_iep_intellexecdetaillog"));
    }

    @Test
    void aVoucherEntryHandedOverAsAMapKeepsItsScheme() {
        JSONObject job = HostJobFiles.read("iep-message.json");
        job.getJSONObject("entities").put("ai_vchtemplate", JSONObject.parseObject("""
            {"fields": {"fsourcebill": "string", "fxml": "string"}, "operations": [{"key": "buildvoucher", "type": "donothing"}]}"""));
        // With its type removed, the message is read from the body as a map. The oper set here
        // picks the buildvoucher operation that was just added to the entities.
        job.getJSONObject("message").remove("type");
        job.getJSONObject("message").getJSONObject("body").put("oper", "buildvoucher");
        HostJob.run(job);
        // A null ferrormsg shows that the donothing buildvoucher operation finished without an
        // error being recorded.
        assertEquals("[FINISHED, null]", rows("select fstatus, ferrormsg from t_bd_paralleljobentry"));
    }

    @Test
    void anEntryOfADeadMainTaskIsSkippedAndOneAlreadyTakenIsLeftAlone() {
        JSONObject job = HostJobFiles.read("iep-message.json");
        // Without the fixture's appCache, the consumer treats the main task as dead. The entry
        // ends SKIPPED, yet the message is still acknowledged.
        job.remove("appCache");
        assertTrue(HostJob.run(job).contains("ack fi/kd.fi.iep.paralleljob_queue#1"));
        assertEquals("[SKIPPED]", rows("select fstatus from t_bd_paralleljobentry"));

        job = HostJobFiles.read("iep-message.json");
        // An entry already RUNNING is left alone. Its status stays, and the summary counts stay at
        // 1 and 2 instead of the 3 and 0 that a run leaves.
        job.getJSONObject("sql").getJSONArray("t_bd_paralleljobentry").getJSONObject(0).put("fstatus", "RUNNING");
        assertTrue(HostJob.run(job).contains("ack fi/kd.fi.iep.paralleljob_queue#1"));
        assertEquals("[RUNNING]", rows("select fstatus from t_bd_paralleljobentry"));
        assertEquals("[1, 2]", rows("select fsuccessbillqty, ffailbillqty from t_gl_intellopersumlog"));
    }
}
