/*
 * Adds the stock-age report's criteria to the shared stock query parameters: an end date, interval
 * day values held as strings, a nostatistical setting, an age-group display flag and a retrospect
 * day count. Apart from the flag, fields stay null or zero until set.
 */
package kd.fi.mservice.cal.param;

import java.io.Serializable;
import java.util.Date;

public class StockAgeReportQueryParam extends AbstractStockQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;


    public StockAgeReportQueryParam() {
        super();
    }

    private Date endDate;

    /**
     * Interval days are stored as strings, not numbers; nothing here parses or checks them.
     */
    private String[] intervalDays;

    private String nostatistical;

    /**
     * Package-private, unlike the other fields, and defaults to true, so age groups stay on unless
     * a caller turns them off.
     */
    boolean showAgeGroup = true; //是否显示库龄组

    /**
     * Defaults to 0 when never set.
     */
    private int retrospectDays; //追溯天数

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String[] getIntervalDays() {
        return intervalDays;
    }

    public void setIntervalDays(String[] intervalDays) {
        // The array is stored by reference, so later changes to it by the caller are seen here.
        this.intervalDays = intervalDays;
    }

    public String getNostatistical() {
        return nostatistical;
    }

    public void setNostatistical(String nostatistical) {
        this.nostatistical = nostatistical;
    }

    public boolean isShowAgeGroup() {
        return showAgeGroup;
    }

    public void setShowAgeGroup(boolean showAgeGroup) {
        this.showAgeGroup = showAgeGroup;
    }

    public int getRetrospectDays() {
        return retrospectDays;
    }

    public void setRetrospectDays(int retrospectDays) {
        this.retrospectDays = retrospectDays;
    }
}
