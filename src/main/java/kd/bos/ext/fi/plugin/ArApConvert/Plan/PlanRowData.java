/*
 * An immutable plan row that links a detail group to its rate and due date.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One plan row: a group of detail rows (with the amounts of this row), the percent of the group
 * it stands for and its due date.
 */
public class PlanRowData {
    /**
     * Rate 100 stands for the whole group, since rates are percents.
     */
    private static final BigDecimal WHOLE = new BigDecimal(100);

    private final DetailGroupData detailGroupData;
    private final BigDecimal rate;
    private final Date dueDate;

    /** The whole group, due on the date. */
    public PlanRowData(DetailGroupData detailGroupData, Date dueDate) {
        this(detailGroupData, WHOLE, dueDate);
    }

    /**
     * Keeps the reference to the group, so several rows split from one group point to the same
     * DetailGroupData.
     */
    public PlanRowData(DetailGroupData detailGroupData, BigDecimal rate, Date dueDate) {
        this.detailGroupData = detailGroupData;
        this.rate = rate;
        this.dueDate = dueDate;
    }

    public DetailGroupData getDetailGroupData() {
        return detailGroupData;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public Date getDueDate() {
        return dueDate;
    }
}
