/*
 * Runs RiskFloatFormPlugin on the psa_float_layer drawer, whose entry has a header field and five
 * item and detail field pairs. It feeds the plugin a canned queryRiskErrorData reply and
 * customParams, then reads the host transcript. run builds the job, and item builds one screening
 * sub-entry. The tests trace how the plugin picks the bill's own result out of the reply and which
 * icon and panels it shows. They also cover how it fills one card row per risk policy with at most
 * five items and hides unused slots, and how tab clicks switch panels.
 */
package kd.bos.ext.fi.psa.faketran.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;

/** The drawer that shows a bill's screening result, one card a risk policy. */
class RiskFloatFormPluginTest {

    /**
     * customParams is what the opener passed, reply is the service's raw JSON answer, and events
     * are clicks after opening; an empty events string traces only the opening.
     */
    private static String run(String customParams, String reply, String events) {
        return HostJob.run("""
            {"entities": {"psa_float_layer": {"fields": {"entryentity": {"entry": {"texthead": "string",
                 "item0": "string", "item1": "string", "item2": "string", "item3": "string", "item4": "string",
                 "itemdetail0": "string", "itemdetail1": "string", "itemdetail2": "string", "itemdetail3": "string",
                 "itemdetail4": "string"}}}}},
             "replies": [{"cloud": "fi", "app": "psa", "service": "FakeTransWarnRpcService", "method": "queryRiskErrorData",
                          "reply": %s}],
             "form": {"formId": "psa_float_layer", "plugins": ["kd.bos.ext.fi.psa.faketran.plugin.RiskFloatFormPlugin"],
                      "controls": {"predict": "Button", "general": "Button", "idi": "Button", "labelap_nodata": "Label"},
                      "customParams": %s, "events": [%s]}}""".formatted(reply, customParams, events));
    }

    /**
     * Sub-entry n carries errorDesc dn and errorDescDetail xn, with aiCheck true for even n, so
     * the transcript shows which entry filled which slot; for n = 3 that is aiCheck false, d3 and
     * x3.
     */
    private static String item(int n) {
        return "{\"aiCheck\": " + (n % 2 == 0) + ", \"errorDesc\": \"d" + n + "\", \"errorDescDetail\": \"x" + n + "\"}";
    }

    @Test
    void aRiskyBillGetsOneCardAPolicyWithAtMostFiveItems() {
        // The reply holds two results, the first for another bill. The bill's own result has one
        // policy with six items, 0 to 5, and a second policy with one.
        String out = run("{\"bizDataId\": 100000000001, \"entityNumber\": \"ar_finarbill\"}", """
            [{"billId": 100000000002, "result": "normal_trade"},
             {"billId": 100000000001, "result": "risk_trade", "riskPolicyEntries": [
                {"policyName": "Circular trade", "riskScreenSubEntries": [%s, %s, %s, %s, %s, %s]},
                {"policyName": "Price deviation", "riskScreenSubEntries": [%s]}]}]"""
                .formatted(item(0), item(1), item(2), item(3), item(4), item(5), item(0)), "");
        // A risky bill gets the warning icon, the pass panel hidden and the entry rebuilt with one
        // row per policy; then slot k of a row takes item k and its vectorapa k marker is made
        // visible.
        assertTrue(out.contains("""
              psa_float_layer: button predict url /icons/pc/state/warning34_34.png
              psa_float_layer: visible false successap
              psa_float_layer: entry entryentity cleared
              psa_float_layer: entry entryentity new rows 2
              psa_float_layer: value texthead[0] = "Circular trade"
              psa_float_layer: value item0[0] = "d0"
              psa_float_layer: value itemdetail0[0] = "x0"
              psa_float_layer: card entryentity row 0 visible true vectorapa0
              psa_float_layer: value item1[0] = "d1"
            """), out);
        // The fifth item fills slot 4 and the next row starts right after, so the sixth item never
        // gets a slot.
        assertTrue(out.contains("""
              psa_float_layer: value itemdetail4[0] = "x4"
              psa_float_layer: card entryentity row 0 visible true vectorapa4
              psa_float_layer: value texthead[1] = "Price deviation"
            """), out);
        // Row 1 has a single item, so slot 0 is shown and slot 1 is hidden through its carditem
        // and itemdetail controls.
        assertTrue(out.contains("""
              psa_float_layer: card entryentity row 1 visible true vectorapa0
              psa_float_layer: card entryentity row 1 visible false carditem1, itemdetail1
            """), out);
        // Without errorDataId the query passes null, then the entity and a one-element list
        // holding bizDataId.
        assertTrue(out.contains("dispatched fi/psa/FakeTransWarnRpcService/queryRiskErrorData[null,\"ar_finarbill\",[100000000001]]"), out);
        assertFalse(out.contains("d5"), out);
    }

    @Test
    void aScreeningResultIsFoundByItsOwnIdAndANormalTradeShowsThePass() {
        String out = run("{\"errorDataId\": 5, \"bizDataId\": 100000000001, \"entityNumber\": \"ar_finarbill\"}",
                "[{\"billId\": 100000000001, \"result\": \"normal_trade\"}]", "");
        // With errorDataId the query sends only [5] and nulls for entity and bill ids. A
        // normal_trade result shows the success icon and pass panel and hides the entry.
        assertTrue(out.contains("""
              psa_float_layer: button predict url /icons/pc/state/success_28_28.png
              psa_float_layer: visible true successap
              psa_float_layer: visible false entryentity
              dispatched fi/psa/FakeTransWarnRpcService/queryRiskErrorData[[5],null,null]
            """), out);
    }

    @Test
    void withoutAResultForTheBillTheDrawerSaysThereIsNoData() {
        // Empty params and a bizDataId absent from the reply both end in the same no-data state.
        String noParams = run("{}", "[{\"billId\": 100000000001, \"result\": \"normal_trade\"}]", "");
        String otherBill = run("{\"bizDataId\": 100000000009, \"entityNumber\": \"ar_finarbill\"}",
                "[{\"billId\": 100000000001, \"result\": \"normal_trade\"}]", "");
        for (String out : new String[] {noParams, otherBill}) {
            assertTrue(out.contains("""
                  psa_float_layer: button predict url /icons/pc/state/warning34_34.png
                  psa_float_layer: visible false flex_predict
                  psa_float_layer: visible true tipinfoflex
                  psa_float_layer: label labelap_nodata text "暂无数据"
                """), out);
        }
        // With no params the service is never called.
        assertFalse(noParams.contains("dispatched"), noParams);
    }

    @Test
    void aPolicyWithoutItemsHidesEveryItemSlot() {
        String out = run("{\"bizDataId\": 100000000001, \"entityNumber\": \"ar_finarbill\"}", """
            [{"billId": 100000000001, "result": "risk_trade",
              "riskPolicyEntries": [{"policyName": "Circular trade", "riskScreenSubEntries": []}]}]""", "");
        // An empty sub-entry list still writes the policy name but hides every slot, 0 through 4.
        assertTrue(out.contains("""
              psa_float_layer: value texthead[0] = "Circular trade"
              psa_float_layer: card entryentity row 0 visible false carditem0, itemdetail0
            """), out);
        assertTrue(out.contains("card entryentity row 0 visible false carditem4, itemdetail4"), out);
    }

    @Test
    void clickingATabBordersAndShowsItsPanelAndHidesTheOthers() {
        // The reply is null. The idi click switches tabs, while fileanalysis names no control and
        // the test expects it to produce no output.
        String out = run("{}", "null", "{\"click\": \"idi\"}, {\"click\": \"fileanalysis\"}");
        // Only output after the idi click is checked, so panel changes made while opening do not
        // count.
        String after = out.substring(out.indexOf("event {\"click\":\"idi\"}"));
        // The clicked tab gets the bc border colour, its own flex panel is made visible, and the
        // predict and general panels are hidden.
        assertTrue(after.contains("psa_float_layer: control metadata idi {\"bc\":\"#E0EFFF\""), after);
        assertTrue(after.contains("psa_float_layer: visible false flex_predict"), after);
        assertTrue(after.contains("psa_float_layer: visible false flex_general"), after);
        assertFalse(after.contains("visible false flex_idi"), after);
        assertTrue(after.contains("psa_float_layer: visible true flex_idi"), after);
        assertTrue(out.endsWith("event {\"click\":\"fileanalysis\"}\n"), out);
    }
}
