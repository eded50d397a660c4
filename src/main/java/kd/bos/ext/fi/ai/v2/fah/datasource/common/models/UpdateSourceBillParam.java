/*
 * Parameter for writing a business event status back to the bills with the given ids under a
 * registered bill type.
 */
package kd.bos.ext.fi.ai.v2.fah.datasource.common.models;

import java.util.Collection;

import kd.bos.ext.fi.ai.v2.fah.datasource.common.enums.FahBillEvtStatusEnum;

public class UpdateSourceBillParam extends FahBaseSourceBillParam {
    /**
     * The status to write; FahBillEvtStatusEnum's lookups turn a stored id or code back into this
     * constant.
     */
    public final FahBillEvtStatusEnum evtStatus;

    /**
     * The base constructor leaves pluginRegisterParam null.
     */
    public UpdateSourceBillParam(FahBillEvtStatusEnum evtStatus, String registerBillType, Collection<Long> billPkIds) {
        super(registerBillType, billPkIds);
        this.evtStatus = evtStatus;
    }

    @Override
    public String toString() {
        return "UpdateSourceBillParam{" + "evtStatus=" + evtStatus + ", registerBillType='" + registerBillType + '\''
            + ", billPkIds=" + billPkIds + ", pluginRegisterParam=" + pluginRegisterParam + '}';
    }
}
