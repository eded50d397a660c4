/*
 * Carries the outcome of one service call. The start time is stamped when the object is created,
 * and completed() stamps the end time and the final status. getExecutionTime() derives the
 * duration from those two stamps. Both fastjson and Jackson annotations keep that derived duration
 * out of JSON output.
 */
package kd.bos.ext.fi.ai.v2.fah.service.common;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;

/**
 * 服务执行结果基类
 *
 */
public class FahBaseServiceResult<T> implements Serializable {

    //<editor-fold desc="属性">

    /**
     * 调用的服务名
     */
    public String invokeServiceName;

    /**
     * 执行开始时间
     */
    public long executeStartTime = System.currentTimeMillis();

    /**
     * 执行结束时间
     */
    public long executeEndTime = -1;

    /**
     * 最终执行状态
     */
    public FahServiceResultStatusEnum resultStatus;

    /**
     * 消息
     */
    public String msg;

    /**
     * 数据项
     */
    public T resultData;

    //</editor-fold>

    //<editor-fold desc="构造器">

    public FahBaseServiceResult() {
    }

    public FahBaseServiceResult(String invokeServiceName) {
        this();
        this.invokeServiceName = invokeServiceName;
    }

    //</editor-fold>

    //<editor-fold desc="方法">

    @Override
    public String toString() {
        return "FahBaseServiceResult{" +
                ", invokeServiceName=" + invokeServiceName +
                ", executeStartTime=" + executeStartTime +
                ", executeEndTime=" + executeEndTime +
                ", resultStatus=" + resultStatus +
                ", msg=" + msg +
                ", resultData=" + resultData +
                '}';
    }

    /**
     * Call this when the work finishes. It returns this so it can be chained into a return
     * statement. A second call overwrites both the end time and the status.
     */
    public FahBaseServiceResult<T> completed(FahServiceResultStatusEnum resultStatus) {
        executeEndTime = System.currentTimeMillis();
        this.resultStatus = resultStatus;
        return this;
    }

    @JsonIgnore
    @JSONField(serialize = false)
    public long getExecutionTime() {
        // While executeEndTime is still -1, the duration runs up to the current time. For example,
        // a start of 1000 and an end of 1250 give 250 ms.
        return (executeEndTime < 0 ? System.currentTimeMillis() : executeEndTime) - executeStartTime;
    }

    //</editor-fold>

    //<editor-fold desc="Getter/Setter">

    public void setResultData(T resultData) {
        this.resultData = resultData;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    //</editor-fold>
}
