/*
 * Carries the filter, paging and tracking values for a detail balance query as one serializable
 * object, and renders itself as JSON text through toString. Callers fill it either through the
 * full constructor or through the no-argument constructor followed by setters and addSelector.
 * Nothing here checks that a field is set or that it agrees with another field. Lists, maps and
 * arrays are stored by reference on both paths, so if a caller later changes a list, map or array
 * it passed in, this parameter changes too.
 */
package kd.bos.ext.fi.gl.mservice.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * @description DetailBalanceQueryParam帐薄表查询参数类
 */
@SdkPublic
public class DetailBalanceQueryParam implements Serializable {
    /**
     * 查询字段
     */
    private List<String> selectors				= new ArrayList(10);
    /**
     * 组织Id 支持多选
     */
    private long[] orgIds;
    /**
     * 账簿类型id
     */
    private long bookTypeId;
    /**
     * 科目表id
     */
    private Long accountTableId;
    /**
     * 期间id
     */
    private long periodId;
    /**
     * 科目id
     */
    private List<Long> accountIds				= new ArrayList(10);
    /**
     * 核算项目
     */
    private Map<String, Set<Object>> assgrps	= new HashMap(10);
    /**
     * 核算项目
     */
    private Map<String, List<Long>> comassist	= new HashMap(1);
    /**
     * 币别id
     */
    private Long currencyId;
    /**
     * 计量单位id
     */
    private Long[] measureUnitIds;
    /**
     * 页码
     */
    private Integer pageNo;
    /**
     * 每页大小
     */
    private Integer pageSize;
    /**
     * 请求id
     */
    private String requestId;

    public DetailBalanceQueryParam() {
    }

    /**
     * Each collection argument replaces the field's empty default, so passing null for selectors
     * makes a later addSelector throw NullPointerException. This constructor does not take
     * comassist, so that field keeps its empty default map.
     */
    public DetailBalanceQueryParam(List<String> selectors, long[] orgIds, long bookTypeId,
                                   Long accountTableId, long periodId, List<Long> accountIds,
                                   Map<String, Set<Object>> assgrps, Long currencyId,
                                   Long[] measureUnitIds, Integer pageNo, Integer pageSize, String requestId) {
        this.selectors = selectors;
        this.orgIds = orgIds;
        this.bookTypeId = bookTypeId;
        this.accountTableId = accountTableId;
        this.periodId = periodId;
        this.accountIds = accountIds;
        this.assgrps = assgrps;
        this.currencyId = currencyId;
        this.measureUnitIds = measureUnitIds;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.requestId = requestId;
    }

    public List<String> getSelector() {
        return selectors;
    }

    /**
     * Appends to whatever list the selectors field holds, which after the full constructor is the
     * caller's own list. Duplicates are kept, so adding the same selector twice puts it in the
     * list twice.
     */
    public void addSelector(String selector) {
        this.selectors.add(selector);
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

    /**
     * Null when no currency id was set, and left out of the JSON text then; the same holds for
     * getAccountTableId, getPageNo and getPageSize.
     */
    public Long getCurrencyId() {
        return currencyId;
    }

    /**
     * Takes a primitive and boxes it, so once a currency is set this setter cannot put the field
     * back to null; the same holds for setAccountTableId, setPageNo and setPageSize.
     */
    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public Long[] getMeasureUnitIds() {
        return measureUnitIds;
    }

    public void setMeasureUnitIds(Long[] measureUnitIds) {
        this.measureUnitIds = measureUnitIds;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Map<String, Set<Object>> getAssgrps() {
        return assgrps;
    }

    public void setAssgrps(Map<String, Set<Object>> assgrps) {
        this.assgrps = assgrps;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public String toString() {
        try {
            // Any exception thrown while serializing is wrapped in a KDException with the system
            // error code and the original exception as its argument, so a checked serialization
            // failure reaches callers as an unchecked KDException.
            return JSONUtils.toString(this);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, new Object[]{e});
        }
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(long[] orgIds) {
        this.orgIds = orgIds;
    }

    /**
     * Reads the comassist map, which maps a string key to a list of ids; it starts empty and is
     * replaced only through setComassit, though callers can change the returned map directly.
     */
    public Map<String, List<Long>> getComassit() {
        return comassist;
    }

    public void setComassit(Map<String, List<Long>> comassist) {
        this.comassist = comassist;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
