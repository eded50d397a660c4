/*
 * Serializable data object describing how one business app links to a platform account type. It
 * records which entity and field hold the account, an enable flag, a filter, display names, and
 * optional settings for finding the period that holds a start date. It holds no logic; each field
 * has a plain getter and setter.
 */
package kd.bos.ext.fi.fcm.mservice;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AppAcountSettingDO implements Serializable{
    /**
     * Fixed so serialized copies stay compatible after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;


    private Long id; // 主键Id
    private String bizAppId; // 业务应用Id
    private String accountType; // 平台账号类型
    /**
     * Held as a String, not a Boolean; this class gives no meaning to its values.
     */
    private String enable; // 是否可用
    private String searchField; // 存放字段Id
    private String filterStr; // 过滤条件
    private String accountEntity; // 对接财务云平台账号实体
    private String accountTypeName; // 平台账号类型名称
    private String accountEntityName; //对接财务云账号表名称
    /**
     * Nothing in this class checks or fills the three optional period fields, so they stay null
     * unless set.
     */
    private String periodEntityName; //记录启始日期所在的账号期间表单标识，可选字段
    private String periodIdProperty; //记录账号期间表中的期间Id对应启始日期的字段标识，可选字段
    private String periodFilterExpr; //在账号期间表中获取合适的记录过滤条件，可选字段

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getSearchField() {
        return searchField;
    }

    public void setSearchField(String searchField) {
        this.searchField = searchField;
    }

    public String getFilterStr() {
        return filterStr;
    }

    public void setFilterStr(String filterStr) {
        this.filterStr = filterStr;
    }

    public String getAccountEntity() {
        return accountEntity;
    }

    public void setAccountEntity(String accountEntity) {
        this.accountEntity = accountEntity;
    }

    /**
     * Only the getter is marked deprecated; setAccountTypeName is not.
     */
    @Deprecated
    public String getAccountTypeName() {
        return accountTypeName;
    }

    public void setAccountTypeName(String accountTypeName) {
        this.accountTypeName = accountTypeName;
    }

    public String getAccountEntityName() {
        return accountEntityName;
    }

    public void setAccountEntityName(String accountEntityName) {
        this.accountEntityName = accountEntityName;
    }

    public String getPeriodEntityName() {
        return periodEntityName;
    }

    public void setPeriodEntityName(String periodEntityName) {
        this.periodEntityName = periodEntityName;
    }

    public String getPeriodIdProperty() {
        return periodIdProperty;
    }

    public void setPeriodIdProperty(String periodIdProperty) {
        this.periodIdProperty = periodIdProperty;
    }

    public String getPeriodFilterExpr() {
        return periodFilterExpr;
    }

    public void setPeriodFilterExpr(String periodFilterExpr) {
        this.periodFilterExpr = periodFilterExpr;
    }
}
