/*
 * Serializable parameter for a cash flow query, built either empty and filled through setters and
 * add methods, or all at once through the full constructor. Besides selectors and group-by order,
 * it carries cash flow item ids, dimension filters keyed by type, a per-item map of dimension
 * filters and a queryAll switch kept as a String. toString renders it as JSON and wraps any
 * failure in a KDException.
 */
package kd.bos.ext.fi.gl.mservice.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 现金流量查询参数
 * 
 */
@SdkPublic
public class CashflowQueryParam implements Serializable {

	public CashflowQueryParam() {
	}

	/**
	 * Every argument is stored as given in place of the default empty collections; a null
	 * selectors or groupBys list makes the matching add method throw NullPointerException.
	 */
	public CashflowQueryParam(List<String> selectors, long orgId, long bookTypeId, long periodId, long currencyId,
			long[] cfitemIds, Map<String, Object> assgrps, List<String> groupBys,
			Map<Long, List<Map<String, Long>>> cfitemAssgrp, String queryAll, Map<String, List<Long>> comassit) {
		super();
		this.selectors = selectors;
		this.orgId = orgId;
		this.bookTypeId = bookTypeId;
		this.periodId = periodId;
		this.currencyId = currencyId;
		this.cfitemIds = cfitemIds;
		this.assgrps = assgrps;
		this.groupBys = groupBys;
		this.cfitemAssgrp = cfitemAssgrp;
		this.queryAll = queryAll;
		this.comassit = comassit;
	}

	// 数据选择器
	private List<String> selectors = new ArrayList<String>();
	// 财务组织主公司
	private long orgId;
	// 账簿类型
	private long bookTypeId;
	// 期间id
	private long periodId;
	// 币别基础资料主键Id
	private long currencyId;
	// 现金流量
	private long[] cfitemIds;
	// 核算维度，支持多个核算项目进行条件过滤
	private Map<String, Object> assgrps = new HashMap<String, Object>();
	private Map<String, List<Long>> comassit = new HashMap<String, List<Long>>(1);
	// 期间、币别、核算维度，按顺序排列。如：["period", "account", "currency", "asstType", "asstType"]
	private List<String> groupBys = new ArrayList<String>();

	/**
	 * Replaced as a whole through setCfitemAssgrp; there is no add method for single entries.
	 */
	private Map<Long, List<Map<String, Long>>> cfitemAssgrp = new HashMap<Long, List<Map<String, Long>>>();
	
	/**
	 * Kept as a String and read only through isQueryAll, so the stored text decides the switch.
	 */
	private String queryAll;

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

	/**
	 * cfitemIds has no default, so it stays null until the setter or the full constructor fills
	 * it.
	 */
	public long[] getCfitemIds() {
		return cfitemIds;
	}

	public void setCfitemIds(long[] cfitemIds) {
		this.cfitemIds = cfitemIds;
	}

	public Map<String, Object> getAssgrp() {
		return assgrps;
	}

	/**
	 * Holds one entry per dimension type; a second call with the same asstType replaces the
	 * earlier value.
	 */
	public void setAssgrp(String asstType, Object asstValue) {
		this.assgrps.put(asstType, asstValue);
	}

	public List<String> getGroupBy() {
		return groupBys;
	}

	public void addGroupBy(String groupBy) {
		this.groupBys.add(groupBy);
	}

	public Map<String, List<Long>> getComassit() {
		return comassit;
	}

	public void setComassit(Map<String, List<Long>> comassit) {
		this.comassit = comassit;
	}

	@Override
	public String toString() {
		try {
			return JSONUtils.toString(this);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.systemError);
		}
	}

	public Map<Long, List<Map<String, Long>>> getCfitemAssgrp() {
		return cfitemAssgrp;
	}

	public void setCfitemAssgrp(Map<Long, List<Map<String, Long>>> cfitemAssgrp) {
		this.cfitemAssgrp = cfitemAssgrp;
	}

	/**
	 * An exact, case-sensitive match: null, "TRUE" or "yes" all give false, and only "true" gives
	 * true.
	 */
	public boolean isQueryAll() {
		return "true".equals(queryAll);
	}

	public void setQueryAll(String queryAll) {
		this.queryAll = queryAll;
	}
}
