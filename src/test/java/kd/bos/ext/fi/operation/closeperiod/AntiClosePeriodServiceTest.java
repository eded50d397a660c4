/*
 * Runs anti-close host jobs for the ap and ar close-account entities and checks the printed
 * results, the batch log, the snapshot calls to fi/frm/ReconciliationService and the check-item
 * rows. Later tests copy closeperiod-ar-anticlose.json and change its replies, rules, data or
 * follow-up calls before running it. The last test takes a close-period lock itself through
 * ClosePeriodLockService to show that a book held elsewhere is refused, and it must close that
 * lock afterwards.
 */
package kd.bos.ext.fi.operation.closeperiod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.operation.closeperiod.lock.ClosePeriodLockService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The anti-close of a registered app's books. */
public class AntiClosePeriodServiceTest {

    @Test
    void aSingleBookThatFailsIsLoggedWithItsBookTypeName() {
        String out = HostJob.run(HostJobFiles.read("closeperiod-ap-anticlose.json"));
        // The failing book is the one missing from success ids, and its log row puts the book type
        // name 应付账簿 before the validator's message.
        assertTrue(out.contains("result success false, success ids [801,803]"), out);
        assertTrue(out.contains("ILogService.addBatchLog[[ap_closeaccount 反结账 org 200: 应付账簿: "
                + "存在关联的“总账账簿”当期“已结账”，业务系统不允许“反结账”。]]"), out);
    }

    @Test
    void aBookWhoseGlBookHasClosedThePeriodStaysClosedAndTheOthersDropTheirSnapshot() {
        String out = HostJob.run(HostJobFiles.read("closeperiod-ar-anticlose.json"));
        assertTrue(out.contains("Error on 702 from kd.bos.ext.fi.operation.closeperiod.validator.AntiClosePeriodValidator: "
                + "存在关联的“总账账簿”当期“已结账”，业务系统不允许“反结账”。"), out);
        // The snapshot is disabled only for what went through: one period 120240002 and one org
        // 100 under APP-AR.
        assertTrue(out.contains("dispatched fi/frm/ReconciliationService/disableSnapShot[{\"periodId\":[120240002],\"bizOrgId\":[100],"
                + "\"appId\":\"APP-AR\"}]"), out);
        assertTrue(out.contains("result success false, success ids [701]"), out);
    }

    @Test
    void aSnapshotThatCannotBeDroppedFailsTheAntiClose() {
        JSONObject job = HostJobFiles.read("closeperiod-ar-anticlose.json");
        // A reply with success false makes the anti-close throw the reply's message, after the
        // release line, so the locks are freed before the snapshot call.
        job.getJSONArray("replies").getJSONObject(0).put("reply", JSONObject.parseObject("{\"success\": false, \"message\": \"快照正在对账\"}"));
        String out = HostJob.run(job);
        assertTrue(out.contains("release\ndispatched fi/frm/ReconciliationService/disableSnapShot[")
                && out.endsWith("error kd.bos.exception.KDBizException: 快照正在对账\n"), out);

        // With no reply at all, the service throws its own message instead.
        job.remove("replies");
        assertTrue(HostJob.run(job).contains("error kd.bos.exception.KDBizException: 对账快照数据失效失败"));
    }

    @Test
    void eachPeriodThePlugInMovesBackIsLoggedAndALockedBookIsRefused() {
        JSONObject job = HostJobFiles.read("closeperiod-ar-anticlose.json");
        // Making MovePeriodBack the operation's only rule sends book 701 from period 120240003,
        // set just below, back to 120240001 inside the transaction.
        job.getJSONObject("entities").getJSONObject("ar_closeaccount").getJSONArray("operations").getJSONObject(0)
                .put("rules", JSONArray.parseArray("[\"" + MovePeriodBack.class.getName() + "\"]"));
        job.getJSONObject("data").getJSONArray("ar_closeaccount").getJSONObject(0).put("curperiod", 120240003);
        // The follow-up query reads bd_closecheckitem ordered by period and expects one row for
        // each period moved back, 120240001 and 120240002, both for book 701.
        job.put("then", JSONArray.parseArray("[{\"call\": {\"class\": \"kd.bos.servicehelper.QueryServiceHelper\", \"method\": \"queryDataSet\","
                + " \"args\": [\"job\", \"bd_closecheckitem\", \"company,period,closeresult,optype,accountbooks\", null, \"period\"]}}]"));
        String out = HostJob.run(job);
        assertTrue(out.contains("returned DataSet [company, period, closeresult, optype, accountbooks]\n"
                + "  [100,120240001,\"2\",\"2\",\"701\"]\n  [100,120240002,\"2\",\"2\",\"701\"]\n"), out);

        // While this outside ar lock for org 100 is held, the same job refuses book 701 and writes
        // no check-item rows, so the query prints only its header.
        ShareLockResult voucherLock = ClosePeriodLockService.requireLock("ar", 100L, 0L, true, 600L);
        try {
            String locked = HostJob.run(job);
            assertTrue(locked.contains("Error on 701 from kd.bos.ext.fi.operation.closeperiod.validator.AntiClosePeriodValidator: "
                    + "当前“账簿”正在“结账”、“反结账”或操作凭证中，请稍后再试。"), locked);
            assertTrue(locked.trim().endsWith("returned DataSet [company, period, closeresult, optype, accountbooks]"), locked);
        } finally {
            // Closing in finally frees the lock even when an assertion fails, and the checked
            // exception from close is rethrown unchecked.
            try {
                voucherLock.close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Plays the app's own anti-close plug-in: it moves each book back to the first period of the year. */
    public static class MovePeriodBack extends AbstractOpBizRuleAction {
        /**
         * Sets every book's curperiod to 120240001 and saves them at the end of the operation's
         * transaction, so the period change is saved within the anti-close.
         */
        @Override
        public void endOperationTransaction(EndOperationTransactionArgs e) {
            for (DynamicObject book : e.getDataEntities()) {
                book.set("curperiod", 120240001L);
            }
            SaveServiceHelper.save(e.getDataEntities());
        }
    }
}
