/*
 * Stubs the fa app's getDataSet reply as field types and rows with a DataSet replyType. Checks
 * that FaReportServiceSdk.queryFaMediateValueChgReport passes the parameter map unchanged and
 * returns a DataSet with the columns card and change.
 */
package kd.bos.ext.fi.mservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;

/** The fixed-asset reports that other apps read. */
class FaReportServiceSdkTest {

    @Test
    void mediateValueChangeReportComesBackAsADataSet() {
        String out = HostJob.run("""
            {"replies": [{"cloud": "fi", "app": "fa", "service": "FaRptMediateQueryServiceImpl", "method": "getDataSet",
                          "reply": {"fields": {"card": "StringType", "change": "BigDecimalType"}, "rows": [["FA-1", 12.5], ["FA-2", -3]]},
                          "replyType": "kd.bos.algo.DataSet"}],
             "call": {"class": "kd.bos.ext.fi.mservice.FaReportServiceSdk", "method": "queryFaMediateValueChgReport",
                      "args": [{"org": 100}]}}""");
        assertTrue(out.contains("dispatched fi/fa/FaRptMediateQueryServiceImpl/getDataSet[{\"org\":100}]"), out);
        assertTrue(out.contains("returned DataSet [card, change]"), out);
        // Row FA-2 keeps its negative change of -3 in the printed DataSet.
        assertTrue(out.contains("[\"FA-2\",-3]"), out);
    }
}
