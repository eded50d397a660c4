/*
 * Static helpers for event-creation tasks: one reads each bill type's date and organization
 * fields, the other reads the organizations of the chosen bills.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.v2.fah.dao.FahRegBillDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What a task that creates events needs to know of the registered bills.
 */
public class EventGenTaskUtils {

    private EventGenTaskUtils() {
    }

    /**
     * The date field (item1) and organization field (item2) of each bill type's enabled
     * registration; types with none are left out.
     */
    public static Map<String, Tuple<String, String>> getDateOrgFiledByBillTypes(Set<String> billTypes) {
        // Delegates to FahRegBillDao with the whole set in one batch.
        return FahRegBillDao.batchQuerySrcDateAndSrcOrg(billTypes);
    }

    /** The distinct organizations of the bills, read from their organization field. */
    public static Collection<Long> getSelectedBillOrgPkSet(String entityId, String orgField, Set<Long> billIds) {
        // The set is insertion-ordered and free of duplicates: bills with organizations 10, 10 and
        // 20 give [10, 20].
        Set<Long> orgIds = new LinkedHashSet<>();
        QFilter filter = new QFilter("id", "in", billIds);
        // A single query that selects only the organization field of the bills.
        for (DynamicObject bill : QueryServiceHelper.query(entityId, orgField, filter.toArray())) {
            orgIds.add(bill.getLong(orgField));
        }
        return orgIds;
    }
}
