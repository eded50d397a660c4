/*
 * Drives PsaRiskTradeWarnPlugin through HostJob with a scripted ar_finarbill entity, two bills and
 * canned replies for the warn and screening services, then checks the host's text transcript. run
 * builds each job from three varying parts: the screening config reply, the synchronous screening
 * reply and the form. bill and list build that form for a bill page or a list. The helpers
 * unreachable and refusing are named by class and method inside a reply's call object, so the host
 * invokes them instead of returning a fixed value. Every assertion matches exact transcript lines,
 * so their order and wording matter.
 */
package kd.bos.ext.fi.psa.faketran.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Function;

import org.junit.jupiter.api.Test;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.HostJob;

/** Screening for suspected fake trades before a bill is submitted or audited, on its page or list. */
public class PsaRiskTradeWarnPluginTest {

    /**
     * The host writes this prefix before each action on the bill page, and assertions join it to
     * the expected text.
     */
    private static final String BILL = "ar_finarbill: ";

    /** A reply of a service that cannot be reached. */
    public static Function<Object[], Object> unreachable() {
        // Throws whatever the arguments are, so any dispatch given this reply fails as a dropped
        // connection would; the test expects the plugin to pass over it silently.
        return args -> {
            throw new IllegalStateException("connection refused");
        };
    }

    /** A reply of a service that refuses with a business error. */
    public static Function<Object[], Object> refusing() {
        return args -> {
            // The ErrorCode carries the message that the refusing test expects to appear as a tip
            // while the operation still succeeds.
            throw new KDBizException(new ErrorCode("psa.busy", "Screening is busy, try later"));
        };
    }

    /**
     * config becomes the queryRiskTradeWarn reply and screening the riskScreening reply; both are
     * pasted in as raw JSON, so the text "null" makes that service return null. asyncRiskScreening
     * always answers 7 as a Long, and queryErrorPolicy always names AR-001 with two policies,
     * which is where every expected tip text comes from. AR-001 has billstatus B and AR-002 has A.
     */
    private static String run(String config, String screening, String form) {
        return HostJob.run("""
            {"entities": {
                "ar_finarbill": {"fields": {"billno": "string", "billstatus": "string"},
                    "operations": [{"key": "submit", "type": "submit"}, {"key": "save", "type": "save"}]},
                "psa_float_layer": {"fields": {"entryentity": {"entry": {"texthead": "string"}}}}},
             "data": {"ar_finarbill": [{"id": 100000000001, "billno": "AR-001", "billstatus": "B"},
                                       {"id": 100000000002, "billno": "AR-002", "billstatus": "A"}]},
             "replies": [
                {"cloud": "fi", "app": "psa", "service": "FakeTransWarnRpcService", "method": "queryRiskTradeWarn", "reply": """
                + config + """
                },
                {"cloud": "fi", "app": "psa", "service": "FakeTransScreenRpcService", "method": "asyncRiskScreening",
                 "reply": 7, "replyType": "java.lang.Long"},
                {"cloud": "fi", "app": "psa", "service": "FakeTransScreenRpcService", "method": "riskScreening", "reply": """
                + screening + """
                },
                {"cloud": "fi", "app": "psa", "service": "FakeTransWarnRpcService", "method": "queryErrorPolicy",
                 "reply": [{"billNo": "AR-001", "billId": 100000000001, "policyNameList": ["Circular trade", "Price deviation"]}]}],
             "form": """ + form + "}");
    }

    /**
     * A bill page of ar_finarbill with the plugin attached and a psa_float_layer form whose
     * predict button and nodata label the drawer may touch; events is spliced in unchanged as the
     * event array.
     */
    private static String bill(long id, String events) {
        return """
            {"formId": "ar_finarbill", "kind": "bill", "id": %d,
             "plugins": ["kd.bos.ext.fi.psa.faketran.plugin.PsaRiskTradeWarnPlugin"],
             "forms": {"psa_float_layer": {"controls": {"predict": "Button", "labelap_nodata": "Label"}}},
             "events": [%s]}""".formatted(id, events);
    }

    /**
     * A list over the same entity, with no rows selected until a select event picks them.
     */
    private static String list(String events) {
        return """
            {"formId": "ar_finarbill_list", "kind": "list", "entity": "ar_finarbill",
             "plugins": ["kd.bos.ext.fi.psa.faketran.plugin.PsaRiskTradeWarnPlugin"], "events": [%s]}""".formatted(events);
    }

    /**
     * The three flags of the queryRiskTradeWarn reply; with sync true the tests expect
     * riskScreening to be dispatched, with sync false asyncRiskScreening.
     */
    private static final String SYNC = "{\"enable\": true, \"execute\": true, \"sync\": true}";
    private static final String ASYNC = "{\"enable\": true, \"execute\": true, \"sync\": false}";

    @Test
    void aSubmittedBillIsScreenedAtOnceAndItsWarningsShown() {
        String out = run(SYNC, "null", bill(100000000001L, "{\"operation\": \"submit\"}"));
        // The drawer is shown as soon as the bill opens, before any event, and carries bizDataId
        // and entityNumber as its params.
        assertTrue(out.contains("""
            open bill ar_finarbill id 100000000001
              ar_finarbill: show form psa_float_layer (PageDrawer RightCenter placeholder) params {"bizDataId":100000000001,"entityNumber":"ar_finarbill"}
            """), out);
        // The tip joins the two policy names from queryErrorPolicy and comes before the success
        // line. The doubled backslash makes the expected tip end in a literal backslash and n, not
        // a line break. The dispatch lines show that the config query takes the entity and
        // operation key, and riskScreening takes the entity and the bill ids.
        assertTrue(out.contains(BILL + "tip 单据编号“AR-001”疑似存在。Circular trade、Price deviation，请查看虚假贸易分析详情。\\n\n"
                + "  " + BILL + "operation submit succeeded for [100000000001]\n"
                + "  dispatched fi/psa/FakeTransWarnRpcService/queryRiskTradeWarn[\"ar_finarbill\",\"submit\"]\n"
                + "  dispatched fi/psa/FakeTransScreenRpcService/riskScreening[\"ar_finarbill\",[100000000001]]\n"), out);
    }

    @Test
    void onAListSyncScreeningTakesOneBillAndAsyncScreeningAny() {
        // Submitting with both bills selected is cancelled with a tip asking for one row;
        // selecting only AR-001 then succeeds with the same policy tip.
        String sync = run(SYNC, "null", list("""
            {"select": [100000000001, 100000000002]}, {"operation": "submit"},
            {"select": [100000000001]}, {"operation": "submit"}"""));
        assertTrue(sync.contains("""
              ar_finarbill_list: tip 虚假贸易筛查配置包含控制方式为“严格控制”的筛查项，请选择一条数据执行。
              ar_finarbill_list: operation submit cancelled
            """), sync);
        assertTrue(sync.contains("""
              ar_finarbill_list: tip 单据编号“AR-001”疑似存在。Circular trade、Price deviation，请查看虚假贸易分析详情。\\n
              ar_finarbill_list: operation submit succeeded for [100000000001]
            """), sync);
        // A list never opens the drawer, even in sync mode.
        assertFalse(sync.contains("show form"), sync);
        // With sync false, both bills pass the submit together, go to asyncRiskScreening, and no
        // tip is shown.
        String async = run(ASYNC, "null", list("""
            {"select": [100000000001, 100000000002]}, {"operation": "submit"}"""));
        assertTrue(async.contains("""
              ar_finarbill_list: operation submit succeeded for [100000000001,100000000002]
              dispatched fi/psa/FakeTransWarnRpcService/queryRiskTradeWarn["ar_finarbill","submit"]
              dispatched fi/psa/FakeTransScreenRpcService/asyncRiskScreening["ar_finarbill",[100000000001,100000000002]]
            """), async);
        assertFalse(async.contains("tip"), async);
    }

    @Test
    void savedBillsOtherOperationsAndScreeningSwitchedOffPassUntouched() {
        // AR-002 opens without the drawer, unlike AR-001 in the first test, and its save runs
        // straight from the event to success with nothing dispatched.
        String saved = run(SYNC, "null", bill(100000000002L, "{\"operation\": \"save\"}"));
        assertTrue(saved.contains("""
            open bill ar_finarbill id 100000000002
            event {"operation":"save"}
              ar_finarbill: operation save
              ar_finarbill: operation save succeeded for [100000000002]
            """), saved);
        assertFalse(saved.contains("dispatched"), saved);
        // With enable false there is no drawer and no tip, and the submit goes through.
        String off = run("{\"enable\": false, \"execute\": true, \"sync\": true}", "null", bill(100000000001L, "{\"operation\": \"submit\"}"));
        assertFalse(off.contains("show form") || off.contains("tip") || off.contains("Screening"), off);
        assertTrue(off.contains(BILL + "operation submit succeeded"), off);
        // A null config behaves like screening switched off.
        String none = run("null", "null", bill(100000000001L, "{\"operation\": \"submit\"}"));
        assertFalse(none.contains("show form") || none.contains("tip"), none);
    }

    @Test
    void anUnreachableServiceIsSkippedButABusinessErrorIsShownAndTheOperationGoesOn() {
        // Here the config query itself throws. The bill opens without a drawer, and the submit
        // succeeds with no error or tip.
        String unreachable = run("{\"call\": {\"class\": \"kd.bos.ext.fi.psa.faketran.plugin.PsaRiskTradeWarnPluginTest\", \"method\": \"unreachable\"}}",
                "null", bill(100000000001L, "{\"operation\": \"submit\"}"));
        assertFalse(unreachable.contains("show form") || unreachable.contains("tip") || unreachable.contains("error"), unreachable);
        assertTrue(unreachable.contains(BILL + "operation submit succeeded"), unreachable);
        // The config allows sync screening, but riskScreening throws a KDBizException; its message
        // becomes a tip directly before the success line.
        String refused = run(SYNC, "{\"call\": {\"class\": \"kd.bos.ext.fi.psa.faketran.plugin.PsaRiskTradeWarnPluginTest\", \"method\": \"refusing\"}}",
                bill(100000000001L, "{\"operation\": \"submit\"}"));
        assertTrue(refused.contains(BILL + "tip Screening is busy, try later\n  " + BILL + "operation submit succeeded"), refused);
    }
}
