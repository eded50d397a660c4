/*
 * Mutable bean holding the filter for an intercompany cash flow query: org, book type, period,
 * cash flow items and counterpart orgs, filled through setters after the no-argument constructor.
 */
package kd.bos.ext.fi.ict.mservice.param;

import java.io.Serializable;

/**
 * 内部交易现金流量查询条件. It travels to the ict app as JSON.
 */
public class CfAmtQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 核算组织
     */
    private long orgId;
    /**
     * 账簿类型
     */
    private long bookTypeId;
    /**
     * 期间
     */
    private long periodId;
    /**
     * 现金流量项目
     */
    private long[] cfitemIds;
    /**
     * 对方组织
     */
    private long[] opOrgIds;

    /**
     * Unset ids read back as 0, the default of a long field.
     */
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long[] getCfitemIds() {
        return cfitemIds;
    }

    /**
     * Keeps the caller's array itself rather than a copy; an unset array stays null.
     */
    public void setCfitemIds(long[] cfitemIds) {
        this.cfitemIds = cfitemIds;
    }

    public long[] getOpOrgIds() {
        return opOrgIds;
    }

    public void setOpOrgIds(long[] opOrgIds) {
        this.opOrgIds = opOrgIds;
    }
}
