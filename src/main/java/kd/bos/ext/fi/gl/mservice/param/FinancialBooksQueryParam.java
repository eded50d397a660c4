/*
 * Holds the application number, organization ids, book type id and period type id that pick which
 * financial books a query covers. It is a plain serializable value, set through its only
 * constructor and adjustable afterwards through setters.
 */
package kd.bos.ext.fi.gl.mservice.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * @description FinancialBooksQueryParam参数类
 */
@SdkPublic
public class FinancialBooksQueryParam implements Serializable {

    /**
     * 应用标识
     */
    private String appNum;
    /**
     * 组织id
     */
    private List<Long> orgIds = new ArrayList<>(1);
    /**
     * 账簿类型id
     */
    private long bookTypeId;
    /**
     * 期间类型id
     */
    private long periodTypeId;

    /**
     * The orgIds argument replaces the one-slot default list and is kept by reference, so the
     * object shares the caller's list, and a null argument leaves the field null.
     */
    public FinancialBooksQueryParam(String appNum, List<Long> orgIds, long bookTypeId, long periodTypeId) {
        this.appNum = appNum;
        this.orgIds = orgIds;
        this.bookTypeId = bookTypeId;
        this.periodTypeId = periodTypeId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }
}
