/*
 * Counts batches and records pushed to an external system, split into succeeded, failed and still
 * waiting to push. It also keeps a current status string and a new status enum. The counts are
 * public longs that start at zero. Status is private and reached only through getStatus and
 * setStatus. toString prints all of them, including status.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.models;

import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;

/**
 * VLA 推送系统信息统计。
 */
public class FahVLASyncStatistic implements IFahVLAModel {
    /**
     * 推送成功的批次数量。
     */
    public long pushSuccessBatchCount;

    /**
     * 推送成功的单据数量。
     */
    public long pushSuccessRecordCount;

    /**
     * 推送失败的批次数量。
     */
    public long pushFailedBatchCount;

    /**
     * 推送失败的单据数量。
     */
    public long pushFailedRecordCount;

    /**
     * 新建的（待推送的）批次数量。
     */
    public long waitPushBatchCount;

    /**
     * 新建的（待推送的）单据数量。
     */
    public long waitPushRecordCount;

    /**
     * 当前状态。
     */
    private String status;

    /**
     * 新状态。
     */
    public FahServiceResultStatusEnum newStatus;

    @Override
    public String toString() {
        // newStatus prints through the enum's own toString; a null status or newStatus prints as
        // null.
        return "FahVLASyncStatistic{" +
                "pushSuccessBatchCount=" + pushSuccessBatchCount +
                ", pushSuccessRecordCount=" + pushSuccessRecordCount +
                ", pushFailedBatchCount=" + pushFailedBatchCount +
                ", pushFailedRecordCount=" + pushFailedRecordCount +
                ", waitPushBatchCount=" + waitPushBatchCount +
                ", waitPushRecordCount=" + waitPushRecordCount +
                ", status=" + status +
                ", newStatus=" + newStatus +
                '}';
    }

    /**
     * Returns null until setStatus is called, since nothing else assigns status.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
