/*
 * An immutable row of three strings fixed at construction and read through getters. The status
 * value is kept as the raw text, so splitting it is left to whoever reads it.
 */
package kd.bos.ext.fi.ai.v2.fah.dto;

/**
 * A key field row of a bill registration: the bill statuses that may create events (a
 * comma-separated list), the bill's date field and the field that holds its event status.
 */
public class FahRegBillEntryDTO {

    private final String srcBillStatusVal;
    private final String srcBillDateFieldNum;
    private final String evtStatusFieldNum;

    public FahRegBillEntryDTO(String srcBillStatusVal, String srcBillDateFieldNum, String evtStatusFieldNum) {
        this.srcBillStatusVal = srcBillStatusVal;
        this.srcBillDateFieldNum = srcBillDateFieldNum;
        this.evtStatusFieldNum = evtStatusFieldNum;
    }

    /**
     * For example, "B,C" comes back as one string, not as two values.
     */
    public String getSrcBillStatusVal() {
        return srcBillStatusVal;
    }

    public String getSrcBillDateFieldNum() {
        return srcBillDateFieldNum;
    }

    public String getEvtStatusFieldNum() {
        return evtStatusFieldNum;
    }
}
