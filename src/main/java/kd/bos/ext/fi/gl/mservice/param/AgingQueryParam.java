/*
 * Serializable set of criteria for an aging analysis query. The full constructor fills the
 * organization, book type, account, currency, date, day range, calculation rule and segment
 * fields. The account table, period type, dimension groups, display flags and overdue and undue
 * ranges are set only through setters. Collection fields start as empty containers, and getters
 * return those live objects, so callers may fill them in place instead of calling a setter.
 */
package kd.bos.ext.fi.gl.mservice.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkPublic;

/**
 * 账龄分析查询参数
 * 
 *
 */
@SdkPublic
public class AgingQueryParam implements Serializable {

	// 财务组织主公司
	private long orgId;
	// 账簿类型
	private long bookTypeId;
	// 科目方案
	private long accountTableId;
	// 科目id
	private long accountMasterId;
	// 期间类型
	private Long periodType;
	// 币别
	private long currencyId;
	// 币别组
	private List<Long> currencyIds = new ArrayList<Long>(1);
	// 核算维度分组
	private Map<String, Set<Long>> assgrp = new HashMap<String, Set<Long>>(1);
	// 记账日期
	private Date bookedDate;
	// 到期日
	private Date expireDate;
	// 账龄天数起始
	private int agingDayFrom;
	// 账龄天数终止
	private int agingDayTo;

	// 到期日计算规则
	private Integer caculateRule;

	//金额展示
	private boolean showByAmount;

	//核算维度展示
	private boolean showAssgrpDetail;

	//逾期天数范围
	private List<Integer> overDueRange = new ArrayList<Integer>(1);

	//未到期天数范围
	private List<Integer> unDueRange = new ArrayList<Integer>(1);

	//分部核算是否查看分部数据
	private boolean isSeg;

	/**
	 * Leaves the long, int and boolean fields at 0 or false, periodType and caculateRule null, and
	 * the collections empty.
	 */
	public AgingQueryParam() {
	}

	/**
	 * accountTableId, periodType and assgrp are not parameters here, so they keep their defaults
	 * of 0, null and an empty map.
	 */
	public AgingQueryParam(long orgId, long bookTypeId, long accountMasterId, long currencyId, List<Long> currencyIds,
			Date bookedDate, Date expireDate, int agingDayFrom, int agingDayTo, Integer caculateRule,boolean isSeg) {
		this.orgId = orgId;
		this.bookTypeId = bookTypeId;
		this.accountMasterId = accountMasterId;
		this.currencyId = currencyId;
		// Stores the caller's list itself in place of the default empty list; passing null leaves
		// currencyIds null.
		this.currencyIds = currencyIds;
		this.bookedDate = bookedDate;
		this.expireDate = expireDate;
		// The day range is stored as given, with no ordering enforced between agingDayFrom and
		// agingDayTo.
		this.agingDayFrom = agingDayFrom;
		this.agingDayTo = agingDayTo;
		this.caculateRule = caculateRule;
		this.isSeg = isSeg;
	}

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

	public long getAccountTableId() {
		return accountTableId;
	}

	public void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
	}

	public long getAccountMasterId() {
		return accountMasterId;
	}

	public void setAccountMasterId(long accountMasterId) {
		this.accountMasterId = accountMasterId;
	}

	/**
	 * A boxed type, so null means no period type was set, unlike the long ids, which default to 0.
	 */
	public Long getPeriodType() {
		return periodType;
	}

	public void setPeriodType(Long periodType) {
		this.periodType = periodType;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public List<Long> getCurrencyIds() {
		return currencyIds;
	}

	public void setCurrencyIds(List<Long> currencyIds) {
		this.currencyIds = currencyIds;
	}

	/**
	 * Returns the live map, so putting a dimension key with its id set here changes this parameter
	 * directly.
	 */
	public Map<String, Set<Long>> getAssgrp() {
		return assgrp;
	}

	public void setAssgrp(Map<String, Set<Long>> assgrp) {
		this.assgrp = assgrp;
	}

	public Date getBookedDate() {
		return bookedDate;
	}

	public void setBookedDate(Date bookedDate) {
		this.bookedDate = bookedDate;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	public int getAgingDayFrom() {
		return agingDayFrom;
	}

	public void setAgingDayFrom(int agingDayFrom) {
		this.agingDayFrom = agingDayFrom;
	}

	public int getAgingDayTo() {
		return agingDayTo;
	}

	public void setAgingDayTo(int agingDayTo) {
		this.agingDayTo = agingDayTo;
	}

	public Integer getCaculateRule() {
		return caculateRule;
	}

	public void setCaculateRule(Integer caculateRule) {
		this.caculateRule = caculateRule;
	}

	public boolean isShowByAmount() {
		return showByAmount;
	}

	public void setShowByAmount(boolean showByAmount) {
		this.showByAmount = showByAmount;
	}

	public boolean isShowAssgrpDetail() {
		return showAssgrpDetail;
	}

	public void setShowAssgrpDetail(boolean showAssgrpDetail) {
		this.showAssgrpDetail = showAssgrpDetail;
	}

	/**
	 * Returns the live list, just as getCurrencyIds does; it stays empty unless ranges are added
	 * or a list is set.
	 */
	public List<Integer> getOverDueRange() {
		return overDueRange;
	}

	public void setOverDueRange(List<Integer> overDueRange) {
		this.overDueRange = overDueRange;
	}

	public List<Integer> getUnDueRange() {
		return unDueRange;
	}

	public void setUnDueRange(List<Integer> unDueRange) {
		this.unDueRange = unDueRange;
	}

	/**
	 * The boolean field isSeg is exposed as the bean property seg through the isSeg and setSeg
	 * pair.
	 */
	public boolean isSeg() {
		return isSeg;
	}

	/**
	 * The parameter name seg differs from the field name, so the bare assignment reaches the field
	 * without this.
	 */
	public void setSeg(boolean seg) {
		isSeg = seg;
	}
}
