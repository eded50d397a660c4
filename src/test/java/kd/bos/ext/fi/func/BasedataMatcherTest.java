/*
 * Checks BasedataMatcher.matchByName against the misc-counterparty-match.json fixture, run through
 * HostJob, which prints each call and its return. The first test reads the fixture's own steps.
 * The second edits the fixture's data, SQL rows and steps, then reruns the same job object twice.
 * The third runs the fixture only to load data, then calls the matcher directly and saves a
 * customer between calls. A name that matches nothing gives a result whose entity type and id are
 * both null.
 */
package kd.bos.ext.fi.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Counterparty names and bank accounts matched to customers, suppliers, business units and users. */
class BasedataMatcherTest {

    /** Adds a step to the job: matchByName of the text for org 100. */
    private static void match(JSONObject job, String text, String entity, Object pk) {
        // The empty "new" array corresponds to the "call new BasedataMatcher[]" prefix that each
        // step prints in the trace.
        JSONObject call = JSON.parseObject("{\"class\": \"kd.bos.ext.fi.func.BasedataMatcher\", \"method\": \"matchByName\", \"new\": []}");
        // The arguments are org 100, the counterparty text, the source entity and the source
        // bill's primary key, which may be null.
        call.put("args", new JSONArray(Arrays.asList(100, text, entity, pk)));
        JSONObject step = new JSONObject();
        step.put("call", call);
        // The then array is created on first use, so steps accumulate in the order match is
        // called.
        if (!job.containsKey("then")) {
            job.put("then", new JSONArray());
        }
        job.getJSONArray("then").add(step);
    }

    @Test
    void namesMatchCustomersThenSuppliersThenUnitsThenUsersWithinTheOrgsScope() {
        String out = HostJob.run(HostJobFiles.read("misc-counterparty-match.json"));
        // The block begins partway through the sequence, at a return value, and must match as one
        // run. A name written with a space and a trailing full stop still returns supplier 401.
        // The last name matches nothing, so it returns the null pair.
        assertTrue(out.contains("""
            returned {"entityType":"bd_customer","id":301}
            call new BasedataMatcher[].matchByName[100,"深圳 宏达电子有限公司。","ar_finarbill",null]
            returned {"entityType":"bd_supplier","id":401}
            call new BasedataMatcher[].matchByName[100,"上海华信贸易集团有限公司","bei_transdetail_cas",7001]
            returned {"entityType":"bd_customer","id":302}
            call new BasedataMatcher[].matchByName[100,"星海华东公司","ar_finarbill",null]
            returned {"entityType":"bd_customer","id":303}
            call new BasedataMatcher[].matchByName[100,"张三","ar_finarbill",null]
            returned {"entityType":"bos_user","id":9}
            call new BasedataMatcher[].matchByName[100,"广州南方物流","ar_finarbill",null]
            returned {"entityType":null,"id":null}
            """), out);
    }

    @Test
    void theOppositeAccountOutranksTheNameUnlessSwitchedOff() {
        // The fixture is edited in place, and the same job object is run twice below, so the later
        // config edit adds to the edits made here.
        JSONObject job = HostJobFiles.read("misc-counterparty-match.json");
        JSONObject data = job.getJSONObject("data");
        data.getJSONArray("bei_transdetail_cas").addAll(JSONArray.parseArray("""
            [{"id": 7002, "company": 100, "oppunit": "上海华信贸易有限公司", "oppbanknumber": "6222000099"},
             {"id": 7003, "company": 100, "oppunit": "华东分部", "oppbanknumber": "6217000001"}]"""));
        // Gives the customer at index 1 the opposite bank account of bill 7002, so 7002 is
        // expected to reach customer 302 even though its name differs from the name in detail
        // 7001.
        data.getJSONArray("bd_customer").getJSONObject(1).getJSONArray("entry_bank").add(JSON.parseObject("{\"bankaccount\": \"6222000099\"}"));
        // Registers account 61, which carries bill 7003's opposite account number, under org 101,
        // with a matching use-org row below; with these rows, 7003 from org 100 is expected to
        // reach customer 303.
        data.put("bd_accountbanks", JSONArray.parseArray("[{\"id\": 61, \"bankaccountnumber\": \"6217000001\", \"company\": 101}]"));
        job.put("sql", JSON.parseObject("{\"t_bd_accountbanks_u\": [{\"fdataid\": 61, \"fuseorgid\": 101}]}"));
        // Dropping the fixture's own steps leaves only the two calls added below in the trace.
        job.remove("then");
        match(job, "上海华信贸易有限公司", "bei_transdetail_cas", 7002);
        match(job, "华东分部", "bei_transdetail_cas", 7003);
        String byAccount = HostJob.run(job);
        assertTrue(byAccount.contains("""
            call new BasedataMatcher[].matchByName[100,"上海华信贸易有限公司","bei_transdetail_cas",7002]
            returned {"entityType":"bd_customer","id":302}
            call new BasedataMatcher[].matchByName[100,"华东分部","bei_transdetail_cas",7003]
            returned {"entityType":"bd_customer","id":303}
            """), byAccount);
        // Enabling enable_nomatch_acc makes the rerun ignore the accounts. 7002 then falls back to
        // its name and reaches customer 301, and 华东分部 matches nothing.
        data.getJSONArray("cas_extend_config").add(JSON.parseObject("{\"id\": 2, \"number\": \"enable_nomatch_acc\", \"enable\": \"1\"}"));
        String byName = HostJob.run(job);
        assertTrue(byName.contains("""
            returned {"entityType":"bd_customer","id":301}
            call new BasedataMatcher[].matchByName[100,"华东分部","bei_transdetail_cas",7003]
            returned {"entityType":null,"id":null}
            """), byName);
    }

    @Test
    void aResultAMissIncludedIsKeptAndTheConditionTellsCustomersFromSuppliers() {
        // The fixture is run only to load its data; the matcher is then called directly, outside
        // the trace.
        HostJob.run(HostJobFiles.read("misc-counterparty-match.json"));
        BasedataMatcher matcher = new BasedataMatcher();
        // No record carries this name yet, so the entity type is null.
        assertEquals(null, matcher.matchByName(100L, "杭州新客户", "ar_finarbill", null).getEntityType());
        DynamicObject customer = BusinessDataServiceHelper.loadSingle(304L, "bd_customer");
        customer.set("name", "杭州新客户");
        customer.set("createorg", 100L);
        // After customer 304 is saved under the probe name with create org 100, the ar_finarbill
        // lookup still gives the earlier miss, while an ap_finapbill lookup finds bd_customer. The
        // result therefore depends on the source entity as well as the name.
        SaveServiceHelper.save(new DynamicObject[]{customer});
        assertEquals(null, matcher.matchByName(100L, "杭州新客户", "ar_finarbill", null).getEntityType());
        assertEquals("bd_customer", matcher.matchByName(100L, "杭州新客户", "ap_finapbill", null).getEntityType());

        DynamicObject detail = BusinessDataServiceHelper.loadSingle(7001L, "bei_transdetail_cas");
        // Detail 7001, whose name matched customer 302 in the first test, satisfies the condition
        // for bd_customer but not for bd_supplier.
        assertTrue(matcher.matchIsCustomerOrSupplier(new CRExpressionContext(detail), "bd_customer"));
        assertFalse(matcher.matchIsCustomerOrSupplier(new CRExpressionContext(detail), "bd_supplier"));
    }
}
