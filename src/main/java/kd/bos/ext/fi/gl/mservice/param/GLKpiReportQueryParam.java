/*
 * Bundles the report type, organization scope, book type, account table, periods and amount
 * precision for a GL KPI report query, plus report structure rows that are not carried through
 * Java serialization. Values enter through the full constructor or through fluent setters, each of
 * which returns this so calls can be chained. The id and precision fields are primitives behind
 * boxed accessors, so those getters never return null and an id that was never set reads as 0.
 */
package kd.bos.ext.fi.gl.mservice.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.gl.mservice.enums.TaxReportType;

/**
 * @description GLKpiReportQueryParam参数类
 */

public class GLKpiReportQueryParam implements Serializable {

    /**
     * Fixes the serialization stream version, so builds that keep this value can read each other's
     * instances as long as the serializable fields stay the same.
     */
    private static final long serialVersionUID   = 1949040034573754802L;
    /**
     * 报表类型标识
     */
    private TaxReportType     reportTypeCode;
    /**
     * 组织id
     */
    private Collection<Long>  orgIds;

    /**
     * 选择含子组织的组织集合
     */
    private Set<Long>         childOrgSet        = new HashSet<>(1);

    /**
     * 组织视图id
     */
    private long              orgViewId;
    /**
     * 账簿类型
     */
    private long              acctBookTypeId;
    /**
     * 账簿表id
     */
    private long              acctTableId;
    /**
     * 期间类型id
     */
    private long              periodTypeId;
    /**
     * 期间id集合
     */
    private Collection<Long>  periodIds          = new ArrayList<>(1);
    /**
     * 金额精度
     */
    private int               amtPrecision;

    /**
     * 报表结构
     */
    private transient DynamicObjectCollection rptItems;

    /**
     * 报表项目表达式列
     */
    private transient DynamicObjectCollection rptItemExpressions;

    /**
     * Leaves reportTypeCode and orgIds null, childOrgSet an empty set and periodIds an empty list.
     * reportTypeCode has no setter, so only the full constructor can give it a value.
     */
    public GLKpiReportQueryParam() {
    }

    public GLKpiReportQueryParam(TaxReportType reportTypeCode, Collection<Long> orgIds, Collection<Long> childOrgSet,
            Long orgViewId, Long acctBookTypeId, Long acctTableId, Long periodTypeId, Collection<Long> periodIds,
            Integer amtPrecision) {
        this.reportTypeCode = reportTypeCode;

        this.orgIds = orgIds;
        // Copies childOrgSet into a new HashSet, which drops duplicates and detaches it from the
        // caller's collection, whereas orgIds and periodIds are kept by reference. A null argument
        // stays null rather than becoming an empty set.
        this.childOrgSet = (childOrgSet != null) ? new HashSet<>(childOrgSet) : null;
        // The boxed id and precision arguments are unboxed into primitive fields here, so passing
        // null for any of them throws NullPointerException.
        this.orgViewId = orgViewId;
        this.acctBookTypeId = acctBookTypeId;
        this.acctTableId = acctTableId;
        this.periodTypeId = periodTypeId;
        this.periodIds = periodIds;
        this.amtPrecision = amtPrecision;
    }

    public GLKpiReportQueryParam setOrgIds(Collection<Long> orgIds) {
        this.orgIds = orgIds;
        return this;
    }

    /**
     * Unlike the constructor, stores the given set by reference without copying it.
     */
    public GLKpiReportQueryParam setChildOrgSet(Set<Long> childOrgSet) {
        this.childOrgSet = childOrgSet;
        return this;
    }

    public GLKpiReportQueryParam setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
        return this;
    }

    public GLKpiReportQueryParam setAcctBookTypeId(Long acctBookTypeId) {
        this.acctBookTypeId = acctBookTypeId;
        return this;
    }

    public GLKpiReportQueryParam setAcctTableId(Long acctTableId) {
        this.acctTableId = acctTableId;
        return this;
    }

    public GLKpiReportQueryParam setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
        return this;
    }

    public GLKpiReportQueryParam setPeriodIds(Collection<Long> periodIds) {
        this.periodIds = periodIds;
        return this;
    }

    public GLKpiReportQueryParam setAmtPrecision(Integer amtPrecision) {
        this.amtPrecision = amtPrecision;
        return this;
    }

    public Collection<Long> getOrgIds() {
        return orgIds;
    }

    public Set<Long> getChildOrgSet() {
        return childOrgSet;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public Long getAcctBookTypeId() {
        return acctBookTypeId;
    }

    public Long getAcctTableId() {
        return acctTableId;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public Collection<Long> getPeriodIds() {
        return periodIds;
    }

    public Integer getAmtPrecision() {
        return amtPrecision;
    }

    public TaxReportType getReportTypeCode() {
        return reportTypeCode;
    }

    /**
     * The rptItems field is transient, so Java serialization drops it and a deserialized copy
     * reads null here until setRptItems is called again.
     */
    public DynamicObjectCollection getRptItems() {
        return rptItems;
    }

    public GLKpiReportQueryParam setRptItems(DynamicObjectCollection rptItems) {
        this.rptItems = rptItems;
        return this;
    }

}
