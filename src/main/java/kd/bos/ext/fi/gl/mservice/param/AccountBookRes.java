/*
 * Serializable result holder for an account book: organization, book type, current period, start
 * period and period type ids as boxed Longs, which stay null until set, plus an isEndInit value
 * kept as a String.
 */
package kd.bos.ext.fi.gl.mservice.param;

import java.io.Serializable;

public class AccountBookRes implements Serializable{

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible across builds for as long as
	 * it stays unchanged.
	 */
	private static final long serialVersionUID = -4251294549556008391L;
	private Long orgId;
	private Long bookTypeId;
	private Long currentPeriodId;
	private Long startPeriodId;
	private Long periodTypeId;
	private String isEndInit;
	
	
	public Long getOrgId() {
		return orgId;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	public Long getBookTypeId() {
		return bookTypeId;
	}
	public void setBookTypeId(Long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}
	public Long getCurrentPeriodId() {
		return currentPeriodId;
	}
	public void setCurrentPeriodId(Long currentPeriodId) {
		this.currentPeriodId = currentPeriodId;
	}
	public Long getStartPeriodId() {
		return startPeriodId;
	}
	public void setStartPeriodId(Long startPeriodId) {
		this.startPeriodId = startPeriodId;
	}
	public Long getPeriodTypeId() {
		return periodTypeId;
	}
	public void setPeriodTypeId(Long periodTypeId) {
		this.periodTypeId = periodTypeId;
	}
	public String getIsEndInit() {
		return isEndInit;
	}
	public void setIsEndInit(String isEndInit) {
		this.isEndInit = isEndInit;
	}
}
