/*
 * Plain serializable bean holding a voucher's id, number and reverse operation. The fixed
 * serialVersionUID keeps the serialized form stable while the fields stay the same.
 */
package kd.bos.ext.fi.ai;

import java.io.Serializable;

/**
 * A general-ledger voucher as the write-back plug-ins see it: its id, its number and the reverse
 * operation of the bill that generated it (may be null). Sent as JSON to the bill's service app.
 */
public class Voucher implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A primitive, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String voucherNo;
    private String reoper;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getReoper() {
        return reoper;
    }

    public void setReoper(String reoper) {
        this.reoper = reoper;
    }
}
