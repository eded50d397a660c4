/*
 * Calls the costing app's static SDK helpers through the host and checks what each helper
 * dispatched or queued and what it returned. Each call block names the helper class, the method
 * and its JSON arguments. A reply block, where given, answers the service method matching its
 * cloud, app, service and method. Where no reply is given, only the outgoing call is checked.
 */
package kd.fi.mservice.cal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;

/** The costing app's SDK calls, as other apps make them. */
class CalServiceHelpersTest {

    @Test
    void costPriceForOutsideSystemsIsTaggedJ() {
        String out = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "cal", "service": "CalCostPriceService", "method": "getPrice4ExtSys",
                          "reply": {"1": {"price": 9.5}}}],
             "call": {"class": "kd.fi.mservice.cal.CalCostPriceServiceHelper", "method": "getPrice4ExtSys",
                      "args": [{"1": {"material": 501}}]}}""");
        // The helper puts "J" ahead of the caller's map when dispatching, and hands back the
        // service's map unchanged.
        assertTrue(out.contains("dispatched fi/cal/CalCostPriceService/getPrice4ExtSys[\"J\",{\"1\":{\"material\":501}}]"), out);
        assertTrue(out.contains("returned {\"1\":{\"price\":9.5}}"), out);
    }

    @Test
    void settleStatusOutCostingAndPriorAdjustmentsReachTheirApps() {
        String status = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "cal", "service": "ICALCheck4FCMService", "method": "getCalSettleStatus", "reply": "closed"}],
             "call": {"class": "kd.fi.mservice.cal.Cal4FCMServiceHelper", "method": "getCalSettleStatus", "args": ["{\\"org\\":1}"]}}""");
        // The settle status helper returns the service's string reply as it is.
        assertTrue(status.contains("returned \"closed\""), status);
        String out = HostJob.run("""
            {"call": {"class": "kd.fi.mservice.cal.CalculateOutServiceHelper", "method": "calculateOut", "args": [{"org": 1}, [{"range": 2}]]}}""");
        // calculateOut is dispatched to the calx app as calculateOutForResult. Only the start of
        // that dispatch line is matched.
        assertTrue(out.contains("dispatched fi/calx/CalculateOutService/calculateOutForResult["), out);
        String adjust = HostJob.run("""
            {"call": {"class": "kd.fi.mservice.cal.GPAPrevCostOutAdjustServiceHelper", "method": "genPrevCostOutAdjust", "args": [1, [2], 3, 4, 5, 6]}}""");
        // The six arguments reach the prior cost-out adjustment service in the order given.
        assertTrue(adjust.contains("dispatched fi/calx/GPAPrevCostOutAdjustService/genPrevCostOutAdjust[1,[2],3,4,5,6]"), adjust);
    }

    @Test
    void finParamUpgradeGivesAnEmptyMapForAnyReplyButAMap() {
        String out = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "cal", "service": "CalScmBizFinParamService", "method": "upgradeByOrg", "reply": "done"}],
             "call": {"class": "kd.fi.mservice.cal.CalScmBizFinParamServiceHelper", "method": "upgradeByOrg", "args": [[100]]}}""");
        // The reply "done" is not a map, so the helper returns an empty map. A map reply, such as
        // 7 to ok below, comes back unchanged.
        assertTrue(out.contains("returned {}"), out);
        String map = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "cal", "service": "CalScmBizFinParamService", "method": "upgradeByCalAccount", "reply": {"7": "ok"}}],
             "call": {"class": "kd.fi.mservice.cal.CalScmBizFinParamServiceHelper", "method": "upgradeByCalAccount", "args": [[7]]}}""");
        assertTrue(map.contains("returned {\"7\":\"ok\"}"), map);
    }

    @Test
    void costUpdatesRunNowOrQueueForTheConsumer() {
        String now = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "cal", "service": "CostRecordCostUpdateService", "method": "updateCostByCostSubElement", "reply": {"5": "ok"}}],
             "call": {"class": "kd.fi.mservice.cal.CostRecordCostUpdateServiceHelper", "method": "updateCostRecordCost", "args": [[{"entryid": 5}]]}}""");
        // The immediate update dispatches to updateCostByCostSubElement and returns the service's
        // map.
        assertTrue(now.contains("returned {\"5\":\"ok\"}"), now);
        String queued = HostJob.run("""
            {"call": {"class": "kd.fi.mservice.cal.CostRecordCostUpdateServiceHelper", "method": "updateCostRecordCostByIsm",
                      "args": [11, 1700000000000, {"bill": [{"entryid": 5}]}]}}""");
        // The Ism variant queues the work under ism_price_retake/ism_cost_update for
        // IsmCostRecordUpdateECService, carrying log id 11. It returns JSON text with code 200
        // straight away.
        assertTrue(queued.contains("queued ism_price_retake/ism_cost_update -> fi/cal/IsmCostRecordUpdateECService"), queued);
        assertTrue(queued.contains("logId=11"), queued);
        assertTrue(queued.contains("returned \"{\\\"code\\\":200}\""), queued);
    }

    @Test
    void stockReportRowsAreReadFromTheCachedDataSetTheServiceNames() {
        // The service answers only the cache key age-1. The helper reads the rows kept under that
        // key, so the returned data set has the cached fields and row.
        String out = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "cal", "service": "CalNewReportQueryService", "method": "queryStockAgeReport", "reply": "age-1"}],
             "cachedDataSets": {"age-1": {"fields": {"material": "StringType", "days": "IntegerType"}, "rows": [["M-01", 45]]}},
             "call": {"class": "kd.fi.mservice.cal.CalReportQueryHelper", "method": "queryStockAgeReport", "args": [{}]}}""");
        assertTrue(out.contains("returned DataSet [material, days]"), out);
        assertTrue(out.contains("[\"M-01\",45]"), out);
    }
}
