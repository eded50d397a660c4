/*
 * Receives one bill id and one voucher id per call.
 */
package kd.bos.ext.fi.ai;

/**
 * A bill type's write-back plug-in told about one bill and one voucher at a time.
 */
public interface IDapWriteBack {

    void writeBack(VoucherOperation operation, long billId, long voucherId);
}
