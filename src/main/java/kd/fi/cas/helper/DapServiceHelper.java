/*
 * Builds bill-to-voucher relations for cash bills from FahVoucherDao.
 */
package kd.fi.cas.helper;

import java.util.Collections;
import java.util.Set;

import kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;

/**
 * Voucher lookups the cash bills' write-back needs.
 */
public class DapServiceHelper {

    private DapServiceHelper() {
    }

    /**
     * Every voucher currently generated from each of the bills, by the voucher templates or by
     * event accounting, one relation per bill and voucher.
     */
    public static BillToVchRelationDto getBillToVchReDtoByBillTypeAndIds(String billType, Set<Long> billIds) {
        BillToVchRelationDto relations = new BillToVchRelationDto();
        // Null ids give an empty relation object, the same as an empty set.
        if (billIds == null) {
            return relations;
        }
        for (Long billId : billIds) {
            // Each bill is queried on its own, so every voucher id returned belongs to that bill;
            // a bill with no voucher adds nothing.
            for (Long voucherId : FahVoucherDao.queryVoucherId(billType, Collections.singleton(billId))) {
                relations.add(billId, voucherId);
            }
        }
        return relations;
    }
}
