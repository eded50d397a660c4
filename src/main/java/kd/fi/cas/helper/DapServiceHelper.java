package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;

/**
 * Voucher lookups the cash bills' write-back needs.
 */
public class DapServiceHelper {

    private DapServiceHelper() {
    }

    /** Every voucher currently generated from each of the bills, one relation per bill and voucher. */
    public static BillToVchRelationDto getBillToVchReDtoByBillTypeAndIds(String billType, Set<Long> billIds) {
        BillToVchRelationDto relations = new BillToVchRelationDto();
        if (billIds == null || billIds.isEmpty()) {
            return relations;
        }
        Map<Long, Set<Long>> voucherToBills = new HashMap<>(billIds.size());
        DapVoucherUtil.getBuildVchForDelete(new ArrayList<>(billIds), billType, voucherToBills);
        voucherToBills.forEach((voucherId, bills) -> bills.forEach(billId -> relations.add(billId, voucherId)));
        return relations;
    }
}
