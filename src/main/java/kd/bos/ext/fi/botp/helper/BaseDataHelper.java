/*
 * Asks the base data service two things in turn: which quotation applies to the currency pair on
 * the date, and what rate the given table holds for that quotation. It then returns both as a
 * pair.
 */
package kd.bos.ext.fi.botp.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Base data lookups for conversions.
 */
public class BaseDataHelper {

    private BaseDataHelper() {
    }

    /**
     * The quotation ("0" direct, "1" indirect) that converts the source currency to the
     * destination currency on the date, and the rate of the table for that quotation (null when
     * the table has none).
     */
    public static Pair<String, BigDecimal> getExchangeRateByTable(long srcCurId, long destCurId, long orgId, Date date,
            long rateTableId) {
        // The flag has to be known first, because the rate lookup takes it as its quote type.
        boolean indirect = BaseDataServiceHelper.getRateConversionConfig(srcCurId, destCurId, date);
        BigDecimal rate = BaseDataServiceHelper.getExchangeRateByQuoteType(srcCurId, destCurId, rateTableId, date, indirect);
        // True maps to "1" and false to "0", the codes QuotationHelper.callToCurrency checks when
        // choosing whether to divide or multiply.
        return Pair.of(indirect ? "1" : "0", rate);
    }
}
