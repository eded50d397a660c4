/*
 * Bound to one bill type. execute collects the event status fields named by that type's
 * registrations, loads the given bills with just those fields, sets each field to the status's
 * base data id and saves the bills through SaveServiceHelper.update.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.v2.fah.dao.FahRegBillDao;
import kd.bos.ext.fi.ai.v2.fah.dto.FahRegBillDTO;
import kd.bos.ext.fi.ai.v2.fah.dto.FahRegBillEntryDTO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes an event status back onto the source bills of one registered bill type: into each event
 * status field of its enabled registration. A type with no such registration or field is left as
 * it is.
 */
public class FahVoucherWriteBackSqlExecutor {

    private static final Log logger = LogFactory.getLog(FahVoucherWriteBackSqlExecutor.class);

    private final String billType;

    public FahVoucherWriteBackSqlExecutor(String billType) {
        this.billType = billType;
    }

    /** Sets the status (the id of its base data) on the bills of the ids. */
    public void execute(String opName, FahBillEvtStatusBaseDataEnum status, List<Long> srcBillIds) {
        // A linked set, so a field named by two entries is written once, in first-seen order.
        Set<String> statusFields = new LinkedHashSet<>();
        for (FahRegBillDTO regBill : FahRegBillDao.batchQueryRegBillByBillType(Collections.singleton(billType))) {
            for (FahRegBillEntryDTO entry : regBill.getEntry()) {
                if (entry.getEvtStatusFieldNum() != null && !entry.getEvtStatusFieldNum().isEmpty()) {
                    statusFields.add(entry.getEvtStatusFieldNum());
                }
            }
        }
        // Checked after the registration query but before any bill is loaded, so no fields or no
        // ids means no load and no save.
        if (statusFields.isEmpty() || srcBillIds == null || srcBillIds.isEmpty()) {
            return;
        }
        // Selects id plus the status fields, for example "id,evtstatus" for one field; ids that
        // have no bill are simply absent from the array.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billType, "id," + String.join(",", statusFields),
                new QFilter("id", "in", srcBillIds).toArray());
        for (DynamicObject bill : bills) {
            for (String field : statusFields) {
                bill.set(field, status.getStatusId());
            }
        }
        SaveServiceHelper.update(bills);
        // The count is of the bills found, which can be fewer than the ids given.
        logger.info("{}: event status of {} bills of {} set to {}", opName, bills.length, billType, status);
    }

    /** The event statuses of a bill, as ids of their base data. */
    public enum FahBillEvtStatusBaseDataEnum {
        /**
         * NEW is the only status defined.
         */
        NEW(1000L);

        private final long statusId;

        FahBillEvtStatusBaseDataEnum(long statusId) {
            this.statusId = statusId;
        }

        public long getStatusId() {
            return statusId;
        }
    }
}
