/*
 * Runs account-query.json, whose call reaches the gl app as a dispatched service and whose reply
 * is printed as a DataSet. The tests edit the fixture's call and replies to check how the
 * parameter is serialised, that a blank first argument is refused before any dispatch, and the
 * subordinate-query variant.
 */
package kd.bos.ext.fi.mservice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** GL account queries: the parameter goes to the gl app and its data set comes back through DataSetDTO. */
class AccountQueryServiceHelperTest {

    @Test
    void accountsComeBackWithTheRowsTheServingSideWrote() {
        String out = HostJob.run(HostJobFiles.read("account-query.json"));
        // The serialised parameter carries the select fields and the use-org ids exactly as
        // written here.
        assertTrue(out.contains("\"selectFields\":\"id, number, name\",\"useOrgIds\":[100]"), out);
        assertTrue(out.contains("returned DataSet [id, number, name]\n  [1001,\"1001\",\"Cash\"]\n  [1002,\"1002\",\"Bank\"]"), out);
    }

    @Test
    void anIncompleteParameterIsRefusedBeforeTheCall() {
        JSONObject job = HostJobFiles.read("account-query.json");
        // Blanking the first argument must raise a KDBizException, and the absent "dispatched"
        // line shows that the check runs before the remote call.
        job.getJSONObject("call").getJSONArray("args").set(0, "");
        String out = HostJob.run(job);
        assertTrue(out.contains("error kd.bos.exception.KDBizException: Param illegal with"), out);
        assertFalse(out.contains("dispatched"), out);
    }

    @Test
    void subordinateQueriesSendTheParentNumbersAndFlexFields() {
        JSONObject job = HostJobFiles.read("account-query.json");
        // Both the canned reply and the call are renamed to the subordinate method, so that they
        // name the same method.
        job.getJSONArray("replies").getJSONObject(0).put("method", "queryAllSubordinateWithHistoryAndFlex");
        JSONObject call = job.getJSONObject("call");
        call.put("method", "queryAllSubordinateWithHistoryAndFlex");
        call.remove("argTypes");
        call.put("args", com.alibaba.fastjson.JSON.parseArray("[[\"assgrp\"], \"id\", 100, 7, 202612, null, [\"1001\"]]"));
        String out = HostJob.run(job);
        // The flex fields and the parent long numbers are sent as flexes and longNums in the
        // dispatched parameter.
        assertTrue(out.contains("\"flexes\":[\"assgrp\"],\"longNums\":[\"1001\"]"), out);
        assertTrue(out.contains("returned DataSet [id, number, name]"), out);
    }
}
