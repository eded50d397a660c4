/*
 * Reply DTO that EBServiceHelper fills by parsing the service's JSON response. It holds a bank
 * bill id, a batch sequence id, an EBResultStatusCode outcome and an error message. All fields
 * start as null, and they keep whatever the parsed JSON supplied.
 */
package kd.fi.mservice.cas.ebservice.dto;

import java.io.Serializable;

import kd.fi.mservice.cas.ebservice.enums.EBResultStatusCode;

/**
 * 更新银行回单状态实体
 */
public class SyncStatusResult implements Serializable {

    private static final long serialVersionUID = 9046400145177425190L;

    private Long bankBillId;

    private String batchSeqId;

    /**
     * Stays null if the reply JSON has no status code, so a switch on it would throw
     * NullPointerException.
     */
    private EBResultStatusCode statusCode;

    private String errMsg;

    public Long getBankBillId() {
        return bankBillId;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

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
}
