/*
 * Writes rows of t_fah_request_task on the ai route: one insert per submitted task and an update
 * that marks a task failed. Only statuses "1" and "5" are written here.
 */
package kd.bos.ext.fi.ai.v2.fah;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.ext.fi.ai.v2.fah.constant.FormConstant;

/**
 * The tasks that create events and subledgers (t_fah_request_task). A task is submitted in status
 * "1"; the operation that runs it ends it in "4" (done) or "3" (suspended), and a task whose run
 * could not start or failed ends in "5" with the reason.
 */
public class FahRequestTaskDao {

    private static final String STATUS_SUBMITTED = "1";

    private static final String STATUS_FAILED = "5";

    private FahRequestTaskDao() {
    }

    /**
     * Saves a submitted task: its bill types and organizations (JSON lists), its type (the build
     * mode), the number of bills and the date range (null when the bills were selected).
     */
    public static void createNewRequest(Long taskId, List<String> billTypes, Collection<Long> orgIds,
            String buildEventMode, int billCount, Date startDate, Date endDate) {
        // The status is always "1" on insert. billTypes ["a","b"] is stored as the text ["a","b"],
        // and orgIds 10 and 20 as [10,20].
        DB.execute(FormConstant.AI, "insert into t_fah_request_task (fid, fstatus, ftasktype, fbilltypes, forgids,"
                + " fbillcnt, fstartdate, fenddate) values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{taskId,
                STATUS_SUBMITTED, buildEventMode, JSON.toJSONString(billTypes), JSON.toJSONString(orgIds), billCount,
                startDate, endDate});
    }

    /** Marks the task failed with the reason. */
    public static void updateFahRequestTask(Long taskId, String errMsg) {
        // The status is set to "5" whatever it was before, and the message replaces any earlier
        // one.
        DB.execute(FormConstant.AI, "update t_fah_request_task set fstatus = ?, fmsg = ? where fid = ?",
                new Object[]{STATUS_FAILED, errMsg, taskId});
    }
}
