// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Base data as an org may use it, and exchange rates. Rates answer from the rows of the stand-in
 * entity {@code host_exrate} in the job file's data, each the rate of a rate table for converting
 * one currency into another from a date on, quoted directly or indirectly: {"table": 1, "src": 2,
 * "dest": 1, "date": "2024-01-01", "rate": 7.1, "indirect": false}.
 */
public class BaseDataServiceHelper {
    private static final String RATES = "host_exrate";

    /**
     * The whole entities that satisfy the filter and that the org may use, by primary key: those
     * whose main org (the entity's mainOrg field) is the org or one above it in the org tree, or
     * every one when the entity has no main org.
     */
    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entityName, Long orgId, QFilter filter,
            String selectFields) {
        String mainOrg = EntityMetadataCache.getDataEntityType(entityName).getMainOrg();
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadFromCache(entityName, new QFilter[]{filter}).values()) {
            if (mainOrg == null || OrgUnitServiceHelper.getAllSubordinateOrgs("10",
                    Collections.singletonList(row.getLong(mainOrg + "_id")), true).contains(orgId)) {
                result.put(row.getPkValue(), row);
            }
        }
        return result;
    }

    /** Whether the rate for converting src into dest on the date is quoted indirectly (the latest such row of any table); false with none. */
    public static boolean getRateConversionConfig(long srcCurrencyId, long destCurrencyId, Date date) {
        DynamicObject rate = latest(null, srcCurrencyId, destCurrencyId, date, null);
        return rate != null && rate.getBoolean("indirect");
    }

    /** The table's rate of that quote type for converting src into dest on the date (1 for one currency; null with none). */
    public static BigDecimal getExchangeRateByQuoteType(long srcCurrencyId, long destCurrencyId, long rateTableId,
            Date date, boolean indirect) {
        if (srcCurrencyId == destCurrencyId) {
            return BigDecimal.ONE;
        }
        DynamicObject rate = latest(rateTableId, srcCurrencyId, destCurrencyId, date, indirect);
        return rate == null ? null : rate.getBigDecimal("rate");
    }

    /** The row of the latest date on or before the date (any date when null) for the pair, the table and the quote type given. */
    private static DynamicObject latest(Long table, long src, long dest, Date date, Boolean indirect) {
        try {
            EntityMetadataCache.getDataEntityType(RATES);
        } catch (KDBizException e) {
            return null;
        }
        DynamicObject latest = null;
        for (DynamicObject row : QueryServiceHelper.query(RATES, "table,src,dest,date,rate,indirect", null)) {
            if (row.getLong("src") != src || row.getLong("dest") != dest
                    || table != null && row.getLong("table") != table
                    || indirect != null && row.getBoolean("indirect") != indirect
                    || date != null && row.getDate("date").after(date)) {
                continue;
            }
            if (latest == null || row.getDate("date").after(latest.getDate("date"))) {
                latest = row;
            }
        }
        return latest;
    }
}
