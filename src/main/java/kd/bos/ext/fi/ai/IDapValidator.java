package kd.bos.ext.fi.ai;

import java.util.Map;

/**
 * A write-back plug-in that checks, before the vouchers are changed, whether its bills allow it.
 */
public interface IDapValidator {

    /**
     * @return bill id to the reason the bill refuses; empty (or null) when none refuses
     */
    Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch);
}
