/*
 * Extends the shared service result with the VLA context a call ran in: scheme id, account id and
 * account key. The two-argument constructor records which service was invoked and for which
 * account key. It leaves schemeId and vlaAccountId null for the caller to fill.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.models;

import kd.bos.ext.fi.ai.v2.fah.service.common.FahBaseServiceResult;

/**
 * VLA 服务类相关方法的返回结果基类。
 */
public class FahVLAServiceResult<T> extends FahBaseServiceResult<T> implements IFahVLAModel {
    /**
     * VLA上下文所属方案ID。
     */
    public Long schemeId;

    /**
     * VLA上下文所属账簿ID。
     */
    public Long vlaAccountId;

    /**
     * Vla上下文所属的账簿Key。
     */
    public String vlaAccountKey;

    public FahVLAServiceResult() {
    }

    public FahVLAServiceResult(String invokeServiceName, String vlaAccountKey) {
        // Chains to the no-arg constructor first, then sets invokeServiceName, a field inherited
        // from FahBaseServiceResult.
        this();
        this.invokeServiceName = invokeServiceName;
        this.vlaAccountKey = vlaAccountKey;
    }

    @Override
    public String toString() {
        // schemeId is not part of this text, so two results that differ only in scheme print the
        // same.
        return "FahVLAServiceResult{" +
                "vlaAccountId=" + vlaAccountId +
                ", vlaAccountKey=" + vlaAccountKey +
                ", invokeServiceName=" + invokeServiceName +
                ", executeStartTime=" + executeStartTime +
                ", executeEndTime=" + executeEndTime +
                ", resultStatus=" + resultStatus +
                ", msg=" + msg +
                ", resultData=" + resultData +
                '}';
    }
}
