package kd.bos.ext.fi.ai;

import java.util.Map;

/**
 * A bill type's write-back plug-in: told what happened to the vouchers of a batch of its bills.
 */
public interface IDapWriteBackBatch {

    /**
     * @param operation        what happened to the vouchers
     * @param billEntityNumber the bills' entity
     * @param billToVch        bill id to the voucher generated from it
     */
    void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch);
}
