/*
 * Carries the inventory summary report's criteria on top of the shared stock query parameters.
 * These are a period ID, quantity and amount show conditions, grouping and zero-row flags, sum-row
 * placement, the business types left out of summing, and detail and total flags. Every boolean
 * defaults to false and the business-type ID set starts empty, so a fresh instance has each option
 * off. Each getter and setter simply reads or stores its field, with no checks.
 */
package kd.fi.mservice.cal.param;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class StockGatherSumQueryParam extends AbstractStockQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long periodId;

    /**
     * The show conditions are free strings; nothing in this class checks their values.
     */
    private String qtyShowCondition;

    private String amountShowCondition;

    /**
     * Named with an is prefix, so its accessors are isGroupByPeriod and setGroupByPeriod; tools
     * that derive property names from accessors see groupByPeriod.
     */
    private boolean isGroupByPeriod;

    /**
     * Kept separately from the inherited noShowZero flag; setting one does not change the other.
     */
    private boolean noShowZeroInOut;

    /**
     * 显示所有数量金额全为零的记录
     */
    private boolean showAllZero;

    /**
     * 仅显示汇总结果
     */
    private boolean onlyShowSumRow;

    /**
     * 汇总行显示在顶部
     */
    private boolean topSumRow;


    /**
     * 汇总模式下不参与汇总的业务类型范围
     */
    private String mulnojoinsumrange;

    /**
     * 汇总模式下不参与汇总的业务类型ID集合
     */
    private Set<Long> mulnosumbiztypeIdSet = new HashSet<>();

    /**
     * 新存货报表没有发生数据，期初不等于期末，是否不显示行
     */
    private boolean mulbeginconoutnoindata;

    /**
     * 新存货报表是否按单据分录展示
     */
    private boolean showdetail;

    /**
     * Like the other booleans here, false until set.
     */
    private boolean showtotalflag;

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getQtyShowCondition() {
        return qtyShowCondition;
    }

    public void setQtyShowCondition(String qtyShowCondition) {
        this.qtyShowCondition = qtyShowCondition;
    }

    public String getAmountShowCondition() {
        return amountShowCondition;
    }

    public void setAmountShowCondition(String amountShowCondition) {
        this.amountShowCondition = amountShowCondition;
    }

    public boolean isGroupByPeriod() {
        return isGroupByPeriod;
    }

    public void setGroupByPeriod(boolean groupByPeriod) {
        // No this prefix is needed because the parameter name differs from the field name.
        isGroupByPeriod = groupByPeriod;
    }

    public boolean isNoShowZeroInOut() {
        return noShowZeroInOut;
    }

    public void setNoShowZeroInOut(boolean noShowZeroInOut) {
        this.noShowZeroInOut = noShowZeroInOut;
    }

    public boolean isShowAllZero() {
        return showAllZero;
    }

    public void setShowAllZero(boolean showAllZero) {
        this.showAllZero = showAllZero;
    }

    public boolean isOnlyShowSumRow() {
        return onlyShowSumRow;
    }

    public void setOnlyShowSumRow(boolean onlyShowSumRow) {
        this.onlyShowSumRow = onlyShowSumRow;
    }

    public boolean isTopSumRow() {
        return topSumRow;
    }

    public void setTopSumRow(boolean topSumRow) {
        this.topSumRow = topSumRow;
    }
    public String getMulnojoinsumrange() {
        return mulnojoinsumrange;
    }

    /**
     * This range string and the ID set below are separate fields; nothing here keeps them
     * consistent with each other.
     */
    public void setMulnojoinsumrange(String mulnojoinsumrange) {
        this.mulnojoinsumrange = mulnojoinsumrange;
    }

    /**
     * Returns the live set, so callers can add IDs to it directly instead of building a new one.
     */
    public Set<Long> getMulnosumbiztypeIdSet() {
        return mulnosumbiztypeIdSet;
    }

    public void setMulnosumbiztypeIdSet(Set<Long> mulnosumbiztypeIdSet) {
        // Replaces the default empty set with the given reference; passing null leaves the field
        // null.
        this.mulnosumbiztypeIdSet = mulnosumbiztypeIdSet;
    }

    public boolean isMulbeginconoutnoindata() {
        return mulbeginconoutnoindata;
    }

    public void setMulbeginconoutnoindata(boolean mulbeginconoutnoindata) {
        this.mulbeginconoutnoindata = mulbeginconoutnoindata;
    }

    public boolean isShowdetail() {
        return showdetail;
    }

    public void setShowdetail(boolean showdetail) {
        // Only stored here; like every other option, it takes effect only through whatever reads
        // this object.
        this.showdetail = showdetail;
    }

    public boolean isShowtotalflag() {
        return showtotalflag;
    }

    public void setShowtotalflag(boolean showtotalflag) {
        this.showtotalflag = showtotalflag;
    }
}
