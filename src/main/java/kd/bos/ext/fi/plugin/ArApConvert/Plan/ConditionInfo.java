/*
 * An immutable pair of a term's rate and due date, built by ConditionServiceHelper from payment
 * condition rows or order plan rows.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One term of a payment condition or order plan: the percent of the amount and its due date
 * (null when the term gives none).
 */
public class ConditionInfo {
    private final BigDecimal rate;
    private final Date dueDate;

    public ConditionInfo(BigDecimal rate, Date dueDate) {
        this.rate = rate;
        this.dueDate = dueDate;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public Date getDueDate() {
        return dueDate;
    }
}
