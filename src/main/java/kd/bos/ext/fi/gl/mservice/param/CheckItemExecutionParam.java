/*
 * Serializable input for running close-period check items: business app and sub app, organization,
 * period, check item ids and operation. The argument constructor rejects a missing or zero period
 * with a localized business exception. The no-argument constructor and the setters, the period
 * dates included, skip that check. toString renders the object as JSON, logging and rethrowing any
 * failure.
 */
package kd.bos.ext.fi.gl.mservice.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 检查项可执行条件
 */
public class CheckItemExecutionParam implements Serializable {

	/**
	 * Used only by toString, to log a serialization error before it is rethrown.
	 */
	private static Log logger = LogFactory.getLog(CheckItemExecutionParam.class);

	private static final long serialVersionUID = 1L;

	/**
	 * 业务应用标识
	 */
	private String bizAppId;

	/**
	 * 子业务应用编码
	 */
	private String subBizAppCode;

	/**
	 * 主体id
	 */
	private Long orgId;

	/**
	 * 期间ID
	 */
	private Long periodId;

	/**
	 * 期间开始日期
	 */
	private Date periodStartDate;

	/**
	 * 期间结束日期
	 */
	private Date periodEndDate;

	/**
	 * 检查项ID
	 */
	private List<Long> checkItemIds = new ArrayList<>(1);

	/**
	 * 操作类型
	 */
	private String operationId;

	/**
	 * 构造器
	 * 
	 * @param bizAppId
	 *            子系统标识，ap，ar，fa等
	 * @param subBizAppCode
	 *            子业务标识
	 * @param orgId
	 *            主体id
	 * @param periodId
	 *            期间Id
	 * @param checkItemIds
	 *            检查项Id
	 * @param operationId
	 *            操作id
	 */
	public CheckItemExecutionParam(String bizAppId, String subBizAppCode, Long orgId, Long periodId,
	    List<Long> checkItemIds, String operationId) {

		// Null is tested first, so the comparison with 0 never unboxes a null; a periodId of 0
		// also fails, e.g. new CheckItemExecutionParam("ap", null, 1L, 0L, ids, "op") throws.
		if (periodId == null || periodId == 0) {
			throw new KDBizException(
			    ResManager.loadKDString("当前期间不存在，检查项无法执行。", "CheckItemExecutionParam_0", "bos-ext-fi"));
		}

		// Fields are assigned only after validation passes, so a rejected call never yields an
		// instance.
		this.bizAppId = bizAppId;
		this.subBizAppCode = subBizAppCode;
		this.orgId = orgId;
		this.periodId = periodId;
		// Stores the caller's list reference in place of the default empty list.
		this.checkItemIds = checkItemIds;
		this.operationId = operationId;
	}

	/**
	 * Skips the period check, so an instance built here and filled through setters can hold a null
	 * period.
	 */
	public CheckItemExecutionParam() {

	}

	@Override
	public String toString() {
		try {
			return JSONUtils.toString(this);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new KDException(BosErrorCode.systemError, e);
		}
	}

	public String getBizAppId() {
		return bizAppId;
	}

	public void setBizAppId(String bizAppId) {
		this.bizAppId = bizAppId;
	}

	public String getSubBizAppCode() {
		return subBizAppCode;
	}

	public void setSubBizAppCode(String subBizAppCode) {
		this.subBizAppCode = subBizAppCode;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	/**
	 * Unlike the argument constructor, accepts null or 0 without any check.
	 */
	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public List<Long> getCheckItemIds() {
		return checkItemIds;
	}

	public void setCheckItemIds(List<Long> checkItemIds) {
		this.checkItemIds = checkItemIds;
	}

	public Date getPeriodStartDate() {
		return periodStartDate;
	}

	public void setPeriodStartDate(Date periodStartDate) {
		this.periodStartDate = periodStartDate;
	}

	public Date getPeriodEndDate() {
		return periodEndDate;
	}

	public void setPeriodEndDate(Date periodEndDate) {
		this.periodEndDate = periodEndDate;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}
}
