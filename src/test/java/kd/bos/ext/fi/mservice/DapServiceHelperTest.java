/*
 * Each test runs an inline host job that stubs one ai-app service reply, calls a DapServiceHelper
 * or EventAcctServiceHelper method, and checks the dispatched path, the arguments and the printed
 * return. A stub carries a replyType where its reply must be rebuilt as a typed Java map. The
 * dispatched line shows how each helper reshapes its arguments before the remote call.
 */
package kd.bos.ext.fi.mservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;

/** Bill-voucher lookups, template match/export/import, white list and data models of the ai app. */
class DapServiceHelperTest {

    @Test
    void voucherIdsOfBillsComeBackKeyedByBill() {
        // The reply's key is the JSON string "11", and the replyType turns it into a Long key
        // holding a HashSet of Long voucher ids.
        String out = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "ai", "service": "DapQueryDataService", "method": "getVoucherInfofromBill",
                          "reply": {"11": [901, 902]}, "replyType": "java.util.HashMap<java.lang.Long,java.util.HashSet<java.lang.Long>>"}],
             "call": {"class": "kd.bos.ext.fi.mservice.DapServiceHelper", "method": "queryVoucherIdsByBillId",
                      "args": ["ar_finarbill", [11, 12]]}}""");
        assertTrue(out.contains("dispatched fi/ai/DapQueryDataService/getVoucherInfofromBill[\"ar_finarbill\",[11,12]]"), out);
        // Bill 11 appears with its two vouchers; bill 12, which is absent from the reply, is
        // absent from the result too.
        assertTrue(out.contains("returned {11:[901,902]}"), out);
    }

    @Test
    void templateExportSendsSelectedListRowsAndImportSendsBytesAndOrg() {
        String out = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "ai", "service": "VchTemplateImAndExportService", "method": "exportPacket",
                          "reply": {"fileName": "tpl.zip"}}],
             "call": {"class": "kd.bos.ext.fi.mservice.DapServiceHelper", "method": "exportVchTemplate", "args": [[7]]}}""");
        // Template id 7 is wrapped as one selected list row carrying it as the primary key value.
        assertTrue(out.contains("exportPacket[{\"listSelectedRowList\":[{\"primaryKeyValue\":7,\"selected\":true}]}]"), out);
        assertTrue(out.contains("returned {\"fileName\":\"tpl.zip\"}"), out);
        // This job has no stub, so only the dispatched arguments are checked: the org and the
        // bytes argument, printed as the text it was given, travel together in one map.
        String imported = HostJob.run("""
            {"call": {"class": "kd.bos.ext.fi.mservice.DapServiceHelper", "method": "importVchTemplate", "args": ["AQI=", 100]}}""");
        assertTrue(imported.contains("importPacket[{\"org\":100,\"byte_arr\":\"AQI=\"}]"), imported);
    }

    @Test
    void whiteListAddsWithFlagOneAndRemovesWithFlagZero() {
        // One whiteListOperation stub serves both jobs, each of which joins it to a different
        // call.
        String reply = """
            "replies": [{"cloud": "fi", "app": "ai", "service": "DapCommonOperationService", "method": "whiteListOperation", "reply": true}]""";
        String added = HostJob.run("{" + reply + """
            , "call": {"class": "kd.bos.ext.fi.mservice.DapServiceHelper", "method": "insertDapWhiteList", "args": ["ar_finarbill", [1, 2], "audit"]}}""");
        // Adding sends the entity, then the operation key, then the ids, then flag 1, so the
        // operation key moves ahead of the ids compared with the helper's own argument order.
        assertTrue(added.contains("whiteListOperation[\"ar_finarbill\",\"audit\",[1,2],1]"), added);
        assertTrue(added.contains("returned true"), added);
        String removed = HostJob.run("{" + reply + """
            , "call": {"class": "kd.bos.ext.fi.mservice.DapServiceHelper", "method": "deleteDapWhiteList", "args": ["ar_finarbill", [1], "audit"]}}""");
        // Deleting sends the same arguments with flag 0.
        assertTrue(removed.contains("whiteListOperation[\"ar_finarbill\",\"audit\",[1],0]"), removed);
    }

    @Test
    void dataModelLookups() {
        String out = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "ai", "service": "ExtDataModelService", "method": "isNewDataModel", "reply": false}],
             "call": {"class": "kd.bos.ext.fi.mservice.DapServiceHelper", "method": "isNewDataModel", "args": ["M001"]}}""");
        assertTrue(out.contains("dispatched fi/ai/ExtDataModelService/isNewDataModel[\"M001\"]"), out);
        assertTrue(out.contains("returned false"), out);
    }

    @Test
    void subledgerCallsAlwaysSendAJsonObjectOfParameters() {
        // The third argument is null, yet the service receives the text "{}" rather than null.
        String out = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "ai", "service": "IDeleteAcctJEService", "method": "deleteAcctJE", "reply": "[]"}],
             "call": {"class": "kd.bos.ext.fi.mservice.EventAcctServiceHelper", "method": "deleteSubledger", "args": ["ar_finarbill", [3], null]}}""");
        assertTrue(out.contains("dispatched fi/ai/IDeleteAcctJEService/deleteAcctJE[\"ar_finarbill\",[3],\"{}\"]"), out);
        String built = HostJob.run("""
            {"call": {"class": "kd.bos.ext.fi.mservice.EventAcctServiceHelper", "method": "buildSubledgerAndGLVoucher",
                      "args": ["ar_finarbill", [3], {"mode": "1"}]}}""");
        // buildSubledgerAndGLVoucher dispatches to IBuildXLAAndGLService/buildXLAAndGL with the
        // parameter map sent as JSON text. No stub is given, so only the dispatched line is
        // checked.
        assertTrue(built.contains("dispatched fi/ai/IBuildXLAAndGLService/buildXLAAndGL[\"ar_finarbill\",[3],\"{\\\"mode\\\":\\\"1\\\"}\"]"), built);
    }
}
