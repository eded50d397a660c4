/*
 * Serializable request for syncing a bank bill's status. EBServiceHelper passes its entity type as
 * a separate argument and sends the whole object as JSON. It holds batch and status data, the pay
 * bill and bank bill ids, the submission and refund state, and a list of SyncStatusDetail entries.
 * The commit flag is a primitive behind boxed accessors, and the refund opinion accessors use a
 * different spelling from the field.
 */
package kd.fi.mservice.cas.ebservice.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.fi.mservice.cas.ebservice.enums.EBResultStatusCode;

public class SyncStatusInfo implements Serializable {

    /**
     * Fixed serialization id; changing it breaks loading of instances that were serialized
     * earlier.
     */
    private static final long serialVersionUID = 2979969495019354486L;

    /**
     * 银行交易流水号（一批支付指令），唯一标识
     */
    private String batchSeqId;

    /**
     * 响应状态码
     */
    private EBResultStatusCode statusCode;

    /**
     * 响应错误消息
     */
    private String errMsg;

    /**
     * 源单（实体）
     */
    private String entityType;

    /**
     * 付款单标识
     */
    private Long payBillId;

    /**
     * 银行回单标识
     */
    private Long bankBillId;

    /**
     * 银行支付状态
     */
    private String bankPayStatus;

    /**
     * 来源类型
     */
    private String sourceType;

    /**
     * 明细列表
     */
    private List<SyncStatusDetail> detailList;

    /**
     * 是否已提交
     */
    private boolean commitBe = Boolean.FALSE;

    /**
     * 提交时间
     */
    private Date commitBeTime;

    /**
     * 是否退票
     */
    private boolean bitBack;

    /**
     * 退票原因
     */
    private String bitBackOpinion;


    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Takes a boxed Boolean but stores it in a primitive field, so passing null throws
     * NullPointerException on unboxing.
     */
    public void setCommitBe(Boolean commitBe) {
        this.commitBe = commitBe;
    }

    /**
     * Boxes the primitive field, so the result is never null and is false until set.
     */
    public Boolean getCommitBe() {
        return commitBe;
    }

    public void setCommitBeTime(Date commitBeTime) {
        this.commitBeTime = commitBeTime;
    }

    public Date getCommitBeTime() {
        return commitBeTime;
    }

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    /**
     * Null until set, so a switch on the returned value throws NullPointerException in that case.
     */
    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public Long getBankBillId() {
        return bankBillId;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    /**
     * Primitive, so it reads false unless setBitBack(true) was called.
     */
    public boolean isBitBack() {
        return bitBack;
    }

    public void setBitBack(boolean bitBack) {
        this.bitBack = bitBack;
    }

    /**
     * Bean-style introspection sees this property as "bitbackopinion" and not "bitBackOpinion",
     * because the accessor names are all lowercase after the prefix.
     */
    public String getBitbackopinion() {
        return bitBackOpinion;
    }

    public void setBitbackopinion(String bitbackopinion) {
        this.bitBackOpinion = bitbackopinion;
    }

    public String getBankPayStatus() {
        return bankPayStatus;
    }

    public void setBankPayStatus(String bankPayStatus) {
        this.bankPayStatus = bankPayStatus;
    }

    /**
     * Returns the stored list reference, which is null until setDetailList is called; changes to
     * the returned list show up in this object.
     */
    public List<SyncStatusDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<SyncStatusDetail> detailList) {
        this.detailList = detailList;
    }

    /**
     * EBServiceHelper reads this value and sends it as the first dispatch argument, ahead of the
     * JSON body.
     */
    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }
}
