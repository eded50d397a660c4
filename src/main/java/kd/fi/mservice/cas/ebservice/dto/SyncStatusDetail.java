/*
 * Serializable per-entry record of a bank bill sync, held in SyncStatusInfo's detail list and sent
 * with it when EBServiceHelper serializes that object. It keeps the bank-enterprise order, bank
 * batch, bank detail and pay-bill entry identifiers together with entry payment status, rate,
 * amount and date. Its accessors are plain get/set pairs with no checks.
 */
package kd.fi.mservice.cas.ebservice.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 银行回单明细
 */
public class SyncStatusDetail implements Serializable {

    /**
     * Fixed id for Java serialization; changing it makes instances serialized earlier fail to load
     * through standard deserialization.
     */
    private static final long serialVersionUID = -6043300418754811811L;

    /**
     * 银企订单流水号
     */
    private String ebSeqId;

    /**
     * 银企订单状态描述
     */
    private String ebStatusMsg;

    /**
     * 银行回复信息
     */
    private String bankMsg;

    /**
     * 银行批次流水号
     */
    private String bankBatchSeqId;

    /**
     * 提交记录明细项序号
     */
    private String bankDetailSeqId;

    /**
     * 银行返回结果号/交易流水号
     */
    private String responseSerialNo;

    /**
     * 支付单明细标识
     */
    private Long payBillEntryId;

    /**
     * 银行明细支付状态
     */
    private String bankEntryPayStatus;

    /**
     * 汇率
     */
    private String exchangeRate;

    /**
     * 实际金额
     */
    private String actualAmount;

    /**
     * 支付日期
     */
    private Date payDate;

    /**
     * Primitive flag, so it starts as false and can never be null, unlike the boxed fields around
     * it.
     */
    private boolean renote;

    public String getBankEntryPayStatus() {
        return bankEntryPayStatus;
    }


    /**
     * Boxed Long that stays null until set, so unboxing it without a null check throws
     * NullPointerException.
     */
    public Long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(Long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }

    public void setBankEntryPayStatus(String bankEntryPayStatus) {
        this.bankEntryPayStatus = bankEntryPayStatus;
    }

    public String getEbSeqId() {
        return ebSeqId;
    }

    public void setEbSeqId(String ebSeqId) {
        this.ebSeqId = ebSeqId;
    }

    public String getEbStatusMsg() {
        return ebStatusMsg;
    }

    public void setEbStatusMsg(String ebStatusMsg) {
        this.ebStatusMsg = ebStatusMsg;
    }

    public String getBankMsg() {
        return bankMsg;
    }

    public void setBankMsg(String bankMsg) {
        this.bankMsg = bankMsg;
    }

    public String getBankBatchSeqId() {
        return bankBatchSeqId;
    }

    public void setBankBatchSeqId(String bankBatchSeqId) {
        this.bankBatchSeqId = bankBatchSeqId;
    }

    public String getBankDetailSeqId() {
        return bankDetailSeqId;
    }

    public void setBankDetailSeqId(String bankDetailSeqId) {
        this.bankDetailSeqId = bankDetailSeqId;
    }

    public String getResponseSerialNo() {
        return responseSerialNo;
    }

    public void setResponseSerialNo(String responseSerialNo) {
        this.responseSerialNo = responseSerialNo;
    }

    /**
     * The rate is held as text with no format check, so a value such as "6.5" is kept exactly as
     * given and any numeric parsing is done by the caller.
     */
    public String getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    /**
     * Like the rate, the amount is stored as a String, so no rounding or scale is applied here.
     */
    public String getActualAmount() {
        return actualAmount;
    }

    public void setActualAmount(String actualAmount) {
        this.actualAmount = actualAmount;
    }

    /**
     * Returns the stored Date reference itself; Date is mutable, so changing the returned object
     * changes this record.
     */
    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public boolean isRenote() {
        return renote;
    }

    public void setRenote(boolean renote) {
        this.renote = renote;
    }
}
