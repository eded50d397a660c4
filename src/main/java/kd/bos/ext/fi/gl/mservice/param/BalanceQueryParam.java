/*
 * Mutable parameter for an account balance query. Selectors and group-by fields grow one entry at
 * a time through add methods, and per-account dimension filters are added one account at a time.
 * The remaining ids and flags use plain setters. toString renders the whole object as JSON and
 * turns any serialization failure into a KDException.
 */
package kd.bos.ext.fi.gl.mservice.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

/**
 * 科目余额查询参数
 * 
 */
public class BalanceQueryParam {

	public BalanceQueryParam() {
	}

	// 数据选择器
	private List<String> selectors = new ArrayList<String>();
	// 财务组织主公司
	private long orgId;
	// 组织合并编号
	private long[] orgIds;
	// 科目表类型
	private long accountTableId;
	// 账簿类型
	private long bookTypeId;
	// 期间id
	private long periodId;
	// 币别基础资料主键Id
	private long currencyId;
	// 核算维度，支持多个核算项目进行条件过滤
	private Map<Long, List<Map<String, Long>>> accountAssgrp = new HashMap<Long, List<Map<String, Long>>>();
	// 期间、科目、币别、核算维度
	private List<String> groupBys = new ArrayList<String>();
	// 结转
	private boolean isSubstractPL = false;
	// 特殊科目
	private boolean isSpecialAccount = true;
	//辅助核算维度，格式[asstType,asstdimIds]
	private Map<String, List<Long>> comassist = new HashMap<>(1);

	/**
	 * Returns the live list, so entries added here and through addSelector end up in the same
	 * list.
	 */
	public List<String> getSelector() {
		return selectors;
	}

	public void addSelector(String selector) {
		this.selectors.add(selector);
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

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public Map<Long, List<Map<String, Long>>> getAccountAssgrp() {
		return accountAssgrp;
	}

	/**
	 * put replaces any earlier list for the same account, e.g. setting account 100 twice keeps
	 * only the second list.
	 */
	public void setAccountAssgrp(Long accountId, List<Map<String, Long>> asstTypeValues) {
		this.accountAssgrp.put(accountId, asstTypeValues);
	}

	public List<String> getGroupBy() {
		return groupBys;
	}

	public void addGroupBy(String groupBy) {
		this.groupBys.add(groupBy);
	}

	@Override
	public String toString() {
		try {
			return JSONUtils.toString(this);
		} catch (Exception e) {
			// Wrapping the failure in a runtime KDException lets toString keep its signature while
			// still surfacing the error.
			throw new KDException(BosErrorCode.systemError, e);
		}
	}

	public long getAccountTableId() {
		return accountTableId;
	}

	public void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
	}

	/**
	 * Null until setOrgIds is called, unlike orgId, which defaults to 0.
	 */
	public long[] getOrgIds() {
		return orgIds;
	}

	public void setOrgIds(long[] orgIds) {
		this.orgIds = orgIds;
	}

	public boolean isSubstractPL() {
		return isSubstractPL;
	}

	public void setSubstractPL(boolean isSubstractPL) {
		this.isSubstractPL = isSubstractPL;
	}

	public boolean isSpecialAccount() {
		return isSpecialAccount;
	}

	/**
	 * Defaults to true while isSubstractPL defaults to false, so turning this flag off needs an
	 * explicit call.
	 */
	public void setSpecialAccount(boolean isSpecialAccount) {
		this.isSpecialAccount = isSpecialAccount;
	}

	public Map<String, List<Long>> getComassit() {
		return comassist;
	}

	public void setComassit(Map<String, List<Long>> comassist) {
		this.comassist = comassist;
	}
}
