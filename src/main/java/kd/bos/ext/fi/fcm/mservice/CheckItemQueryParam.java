/*
 * A bean whose toString serializes the whole object through JSONUtils instead of building a debug
 * label. A serialization failure becomes a KDException with the system error code.
 */
package kd.bos.ext.fi.fcm.mservice;

import java.io.IOException;
import java.io.Serializable;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.JSONUtils;

/**
 * 检查项查询条件；toString 给出发往检查项服务的 JSON。effective 为 null 时不按是否生效过滤。
 */
public class CheckItemQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bizAppId;
    private String subbizAppCode;
    /**
     * Boxed, so an org that has not been set stays null rather than 0.
     */
    private Long orgId;
    /**
     * Boxed so that three states exist: true, false and unset.
     */
    private Boolean effective;

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getSubbizAppCode() {
        return subbizAppCode;
    }

    public void setSubbizAppCode(String subbizAppCode) {
        this.subbizAppCode = subbizAppCode;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Boolean getEffective() {
        return effective;
    }

    public void setEffective(Boolean effective) {
        this.effective = effective;
    }

    @Override
    public String toString() {
        // IOException is checked and toString cannot declare it, so it is wrapped in an unchecked
        // KDException.
        try {
            return JSONUtils.toString(this);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.systemError, e);
        }
    }
}
