/*
 * A mutable bean describing one period-end check item as the service returns it. It records what
 * the item checks and how, which bill fields hold the org and the period, and which view to open.
 * For plug-in items it also holds the class to load and the parameters to pass. The boolean
 * getters named getIsX give the same property names as their setters.
 */
package kd.bos.ext.fi.fcm.mservice;

import java.io.Serializable;
import java.util.Map;

/**
 * 期末检查项：由检查项服务以 JSON 返回。
 */
public class CheckItemDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    /**
     * CheckResultWrapper.toString uses this as the item's label.
     */
    private String name;
    /** 检查方式：1 标准（按检查条件查询单据），2 插件 */
    private String method;
    /** 系统预置 */
    private boolean isSysPreset;
    /** 是否生效 */
    private boolean isEffective;
    /** 检查的单据 */
    private String checkBillId;
    /** 检查条件（QFilter 序列化串） */
    private String checkCondition;
    /** 单据上的期间或日期字段 */
    private String periodPropName;
    /** 单据上的组织字段 */
    private String orgPropValue;
    /** 联查外部页面：检查条件不参与查询 */
    private boolean onlineViewExternal;
    /** 联查的单据 */
    private String onlineViewId;
    /** 插件类全名 */
    private String pluginQualifiedName;
    /** 插件名称 */
    private String pluginAlias;
    /** 插件自定义参数 */
    private Map<String, Object> pluginDefineParams;
    /** 建议类型：2 为建议（不阻止结账），其他为必须通过 */
    private String suggestType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * The getter is getIsSysPreset, so the bean property is isSysPreset, matching setIsSysPreset;
     * renaming only one side would split it into two properties.
     */
    public boolean getIsSysPreset() {
        return isSysPreset;
    }

    public void setIsSysPreset(boolean isSysPreset) {
        this.isSysPreset = isSysPreset;
    }

    /**
     * Same getIs pattern as above, so the property is isEffective.
     */
    public boolean getIsEffective() {
        return isEffective;
    }

    public void setIsEffective(boolean isEffective) {
        this.isEffective = isEffective;
    }

    public String getCheckBillId() {
        return checkBillId;
    }

    public void setCheckBillId(String checkBillId) {
        this.checkBillId = checkBillId;
    }

    public String getCheckCondition() {
        return checkCondition;
    }

    public void setCheckCondition(String checkCondition) {
        this.checkCondition = checkCondition;
    }

    public String getPeriodPropName() {
        return periodPropName;
    }

    public void setPeriodPropName(String periodPropName) {
        this.periodPropName = periodPropName;
    }

    public String getOrgPropValue() {
        return orgPropValue;
    }

    public void setOrgPropValue(String orgPropValue) {
        this.orgPropValue = orgPropValue;
    }

    /**
     * Uses the standard is prefix, so this property is onlineViewExternal, unlike the getIs pairs
     * above.
     */
    public boolean isOnlineViewExternal() {
        return onlineViewExternal;
    }

    public void setOnlineViewExternal(boolean onlineViewExternal) {
        this.onlineViewExternal = onlineViewExternal;
    }

    public String getOnlineViewId() {
        return onlineViewId;
    }

    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }

    public String getPluginQualifiedName() {
        return pluginQualifiedName;
    }

    public void setPluginQualifiedName(String pluginQualifiedName) {
        this.pluginQualifiedName = pluginQualifiedName;
    }

    public String getPluginAlias() {
        return pluginAlias;
    }

    public void setPluginAlias(String pluginAlias) {
        this.pluginAlias = pluginAlias;
    }

    /**
     * Returns the map itself, so any changes the caller makes alter this item.
     */
    public Map<String, Object> getPluginDefineParams() {
        return pluginDefineParams;
    }

    public void setPluginDefineParams(Map<String, Object> pluginDefineParams) {
        this.pluginDefineParams = pluginDefineParams;
    }

    public String getSuggestType() {
        return suggestType;
    }

    public void setSuggestType(String suggestType) {
        this.suggestType = suggestType;
    }

    @Override
    public String toString() {
        // Prints only the id, number, name and method; the condition and the plug-in settings are
        // left out.
        return "CheckItemDetail{id=" + id + ", number=" + number + ", name=" + name + ", method=" + method + "}";
    }
}
