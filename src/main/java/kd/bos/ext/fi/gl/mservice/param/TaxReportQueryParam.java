/*
 * Carries the organization, business date, organization view, book type, account table, period
 * type and tax report items for a tax declaration report query. There is no no-argument
 * constructor, so every instance starts from the full constructor and may then be adjusted through
 * setters.
 */
package kd.bos.ext.fi.gl.mservice.param;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * description 纳税申报表参数
 */
@SdkPublic
public class TaxReportQueryParam implements Serializable {
	/**
	 * 组织id
	 */
	private long org;
	/**
	 * 业务日期
	 */
	private Date periodDate;
	/**
	 * 组织视图id
	 */
	private long orgView;
	/**
	 * 账簿类型
	 */
	private long bookType;
	/**
	 * 账簿表id
	 */
	private long accTable;
	/**
	 * 期间类型id
	 */
	private long periodType;

	/**
	 * 纳税申报表项目
	 */
	private Map<Long, String> taxProjects = new HashMap(1);

	/**
	 * The taxProjects map, keyed by a Long id with String values, replaces the default empty map.
	 * It is stored by reference, as is the mutable periodDate, so later changes the caller makes
	 * to either show through this object.
	 */
	public TaxReportQueryParam(long org, Date periodDate, long orgView, long bookType, long accTable, long periodType,
			Map<Long, String> taxProjects) {
		this.org = org;
		this.periodDate = periodDate;
		this.orgView = orgView;
		this.bookType = bookType;
		this.accTable = accTable;
		this.periodType = periodType;
		this.taxProjects = taxProjects;
	}

	public long getOrg() {
		return org;
	}

	public void setOrg(long org) {
		this.org = org;
	}

	public Date getPeriodDate() {
		return periodDate;
	}

	public void setPeriodDate(Date periodDate) {
		this.periodDate = periodDate;
	}

	public long getOrgView() {
		return orgView;
	}

	public void setOrgView(long orgView) {
		this.orgView = orgView;
	}

	public long getBookType() {
		return bookType;
	}

	public void setBookType(long bookType) {
		this.bookType = bookType;
	}

	public long getAccTable() {
		return accTable;
	}

	public void setAccTable(long accTable) {
		this.accTable = accTable;
	}

	public long getPeriodType() {
		return periodType;
	}

	public void setPeriodType(long periodType) {
		this.periodType = periodType;
	}

	public Map<Long, String> getTaxProjects() {
		return taxProjects;
	}

	public void setTaxProjects(Map<Long, String> taxProjects) {
		this.taxProjects = taxProjects;
	}

}
