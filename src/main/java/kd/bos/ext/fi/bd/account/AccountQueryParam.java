/*
 * Serializable holder for the parameters of an account query: select fields, account table id,
 * use-organization ids, long numbers, flex fields, end date or period, and extra ORM filters.
 * create fills the three required values. setExtFilters normalizes extra filters by dropping nulls
 * and flattening each one through QFilter.recombine. validate either passes or throws
 * KDBizException. toString lists only the non-null fields, and validate uses it in its error
 * message.
 */
package kd.bos.ext.fi.bd.account;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;

/**
 * 账户基础资料的orm查询参数
 */
public class AccountQueryParam implements Serializable {

    private static final Log LOG = LogFactory.getLog(AccountQueryParam.class);

    private static final long serialVersionUID = -7194747055529047890L;
    private String selectFields;

    public Long getAccountTableId() {
        return accountTableId;
    }

    /**
     * The default 0L counts as unset, so validate fails until a nonzero table id is given.
     */
    private Long accountTableId = 0L;

    public Set<Long> getUseOrgIds() {
        return useOrgIds;
    }

    private Set<Long> useOrgIds = new HashSet<>();

    public void setLongNums(Set<String> longNums) {
        this.longNums = longNums;
    }
    public Set<String> getLongNums() {
        return longNums;
    }

    /**
     * Null by default, so toString leaves it out until setLongNums is called.
     */
    private Set<String> longNums = null;

    public List<String> getFlexes() {
        return flexes;
    }

    private List<String> flexes = new ArrayList<>();

    public Date getEndDate() {
        return endDate;
    }
    public Long getEndPeriodId() {
        return endPeriodId;
    }
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setEndPeriodId(Long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    private Date endDate = null;
    private Long endPeriodId = 0L;
    private QFilter[] extQFilters = new QFilter[0];

    /**
     * Wraps the single organization id in a new mutable HashSet, so more ids can be added later
     * through getUseOrgIds.
     */
    public static AccountQueryParam create(String selectFields, Long accountTableId, Long useOrgId){
        AccountQueryParam tpl = new AccountQueryParam();
        tpl.useOrgIds = new HashSet<>(Collections.singletonList(useOrgId));
        tpl.accountTableId = accountTableId;
        tpl.selectFields = selectFields;
        return tpl;
    }


    public void setExtFilters(List<QFilter> otherFilters){
        // The input is copied before nulls are removed, so the caller's list is never modified. A
        // null argument becomes an empty list, which ends up as an empty filter array.
        otherFilters = otherFilters == null ? new ArrayList<>(0) : new ArrayList<>(otherFilters);
        otherFilters.removeIf(Objects::isNull);
        otherFilters = recombine(otherFilters);
        setExtQFilters(otherFilters.toArray(new QFilter[0]));
    }


    /**
     * Static helper that accepts any Iterable and skips null elements. Each filter is replaced by
     * the array from its own recombine(), and the results are appended in input order. For
     * example, inputs [a, null, b] where a splits into a1 and a2 give [a1, a2, b's parts].
     */
    public static List<QFilter> recombine(Iterable<QFilter> filters){
        List<QFilter> res = new ArrayList<>();
        filters.forEach(f->{
            if(f != null) {
                // 将复杂的qfilter拆分后再加入
                res.addAll(Arrays.asList(f.recombine()));
            }
        });
        return res ;
    }

    /**
     * Never returns false. selectFields must be non-empty, accountTableId must be non-null and
     * nonzero, and useOrgIds must be non-empty; otherwise this throws. For example, create("id",
     * 0L, 1L) fails here because the table id is 0.
     */
    public boolean validate(){
        if(!StringUtils.isEmpty(this.selectFields) && this.accountTableId != null
                && this.accountTableId != 0L && !CollectionUtils.isEmpty(this.useOrgIds)){
            return true;
        }else {
            throw new KDBizException("Param illegal with " + this);
        }
    }

    /**
     * Returns a new ArrayList, so changes to the returned list do not touch the stored array.
     */
    public List<QFilter> getExtQFilters(){
        return new ArrayList<>(Arrays.asList(this.extQFilters));
    }
    /**
     * A null argument is ignored, so the field keeps its earlier array, which starts empty.
     */
    public void setExtQFilters(QFilter[] extQFilters){
        if(extQFilters != null){
            this.extQFilters = extQFilters;
        }
    }
    public String getSelectFields() {
        return selectFields;
    }
    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public void setFlexes(List<String> flexes) {
        this.flexes = flexes;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public void setUseOrgIds(Set<Long> useOrgIds) {
        this.useOrgIds = useOrgIds;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AccountQueryParam");
        sb.append("{");
        if(this.selectFields != null){
            sb.append("selectFields=").append('\"').append(this.selectFields).append('\"').append(", ");
        }
        if(this.accountTableId != null){
            sb.append("accountTableId=").append(this.accountTableId).append(", ");
        }
        if(this.useOrgIds != null){
            sb.append("useOrgIds=").append(this.useOrgIds).append(", ");
        }
        if(this.longNums != null){
            sb.append("longNums=").append(this.longNums).append(", ");
        }

        if(this.flexes != null){
            sb.append("flexes=").append(this.flexes).append(", ");
        }

        if(this.endDate != null){
            sb.append("endDate=").append(this.endDate).append(", ");
        }
        // endPeriodId defaults to 0L and is therefore printed unless it has been set to null.
        if(this.endPeriodId != null){
            sb.append("endPeriodId=").append(this.endPeriodId).append(", ");
        }
        if(this.extQFilters != null){
            sb.append("extQFilters=").append(Arrays.toString( this.extQFilters)).append(", ");
        }

        // Each field appends a trailing ", ", and this trims the last one. For example,
        // "AccountQueryParam{accountTableId=5, " becomes "AccountQueryParam{accountTableId=5}".
        // When no field is printed, nothing is trimmed and the result is "AccountQueryParam{}".
        final int length;
        if((length = sb.length()) > 1 && sb.charAt(length - 1) == ' ' && sb.charAt(length - 2) == ','){
            sb.delete(length - 2, length);
        }
        sb.append('}');
        return sb.toString();
    }
}
