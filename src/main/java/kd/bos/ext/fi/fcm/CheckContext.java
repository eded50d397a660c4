/*
 * Holds the environment of one check item run (organisation, business app, sub app, period id and
 * period date range) plus free-form plugin parameters, all mutable through setters. toSpiContext
 * copies these values into the SDK CheckContext class, which it finds by name at run time. It
 * calls that class's six-argument constructor and then its setPluginDefineParams method, so this
 * class has no compile-time link to it.
 */
package kd.bos.ext.fi.fcm;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 检查项上下文，每个检查项都关联一个检查上下文对象，该对象包含检查项实施时的环境信息。
 */
public class CheckContext implements Serializable {
    
    /**
     * Fixed so serialized instances stay readable after compatible changes to the class.
     */
    private final static long serialVersionUID = 1L;
    
    private Long orgId;
    private String bizAppId;
    private String subBizAppId;
    private Long periodId; // 当前期间Id
    private Date periodStartDate; // 当前期间开始日期
    private Date periodEndDate; // 当前期间结束日期

    // 传递给检查项的自定义参数
    private Map<String, Object> pluginDefineParams;

    /**
     * pluginDefineParams is not taken here and stays null until its setter is called.
     */
    public CheckContext(Long orgId, String bizAppId, String subBizAppId, Long periodId, Date periodStartDate,
            Date periodEndDate) {
        super();
        this.orgId = orgId;
        this.bizAppId = bizAppId;
        this.subBizAppId = subBizAppId;
        this.periodId = periodId;
        this.periodStartDate = periodStartDate;
        this.periodEndDate = periodEndDate;
    }
    
    /**
     * SDK标记为SdkDeprecated，SDK中对应的上下文为{@link kd.sdk.fi.fcm.extpoint.checkitem.CheckContext}，
     * 转换见{@link #toSpiContext()}
     */
    @SdkDeprecated
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getSubBizAppId() {
        return subBizAppId;
    }

    public void setSubBizAppId(String subBizAppId) {
        this.subBizAppId = subBizAppId;
    }

    /**
     * SDK标记为SdkDeprecated，SDK中对应的上下文为{@link kd.sdk.fi.fcm.extpoint.checkitem.CheckContext}，
     * 转换见{@link #toSpiContext()}
     */
    @SdkDeprecated
    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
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
    
    /**
     * Leaves out pluginDefineParams.
     */
    @Override
    public String toString() {
        return "CheckContext{" +
                "orgId=" + orgId +
                ", bizAppId='" + bizAppId + '\'' +
                ", subBizAppId='" + subBizAppId + '\'' +
                ", periodId=" + periodId +
                ", periodStartDate=" + periodStartDate +
                ", periodEndDate=" + periodEndDate +
                '}';
    }

    /**
     * SDK标记为SdkDeprecated，SDK中对应的上下文为{@link kd.sdk.fi.fcm.extpoint.checkitem.CheckContext}，
     * 转换见{@link #toSpiContext()}
     */
    @SdkDeprecated
    public final Map<String, Object> getPluginDefineParams() {
        return pluginDefineParams;
    }

    public void setPluginDefineParams(Map<String, Object> pluginDefineParams) {
        this.pluginDefineParams = pluginDefineParams;
    }

    /**
     * 通过反射转换为{@link kd.sdk.fi.fcm.extpoint.checkitem.CheckContext}对象
     */
    public Object toSpiContext() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        // Throws ClassNotFoundException when the SDK class is not on the class path.
        Class<?> checkContextClass = Class.forName("kd.sdk.fi.fcm.extpoint.checkitem.CheckContext");
        // The parameter types come from the runtime classes of the field values, so every one of
        // the six fields must be non-null, since getClass on null throws NullPointerException.
        // Each value's exact class must also match the constructor's declared type, because
        // getConstructor does not accept subclasses.
        Constructor<?> constructor = checkContextClass.getConstructor(orgId.getClass(), bizAppId.getClass(),
                subBizAppId.getClass(),periodId.getClass(), periodStartDate.getClass(), periodEndDate.getClass());
        Object checkContext = constructor.newInstance(orgId, bizAppId, subBizAppId, periodId, periodStartDate, periodEndDate);

        // The parameters go in through the setter because the constructor takes no such argument;
        // a null map is passed on unchanged.
        Method setPluginDefineParams = checkContextClass.getMethod("setPluginDefineParams", Map.class);
        setPluginDefineParams.invoke(checkContext, pluginDefineParams);

        return checkContext;
    }
}
