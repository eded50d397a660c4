/*
 * Static-only helper run after vouchers are deleted. It maps the vouchers to their bills, drops
 * their rows from t_ai_daptracker, and then hands the grouping to the write-back dispatch.
 */
package kd.bos.ext.fi.ai;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What follows an operation on vouchers for the bills they were generated from.
 */
public class VoucherOperateionSubsequentProcess {

    private VoucherOperateionSubsequentProcess() {
    }

    /**
     * After vouchers are deleted: their bills are no longer tracked as having them, and the bills'
     * write-back plug-ins are told (Delete), so bills left without any voucher may generate one
     * again.
     */
    public static void deleteVoucherSSP(List<Long> voucherIds) {
        // Null or empty input returns before any query, so no in list is ever empty.
        if (voucherIds == null || voucherIds.isEmpty()) {
            return;
        }
        Map<Long, String> vchIdToNo = new HashMap<>(voucherIds.size());
        // Every id gets an entry first, so a voucher no longer in gl_voucher stays in the map with
        // a null number instead of being dropped.
        voucherIds.forEach(id -> vchIdToNo.put(id, null));
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id,billno",
                new QFilter[]{new QFilter("id", "in", voucherIds)})) {
            vchIdToNo.put(voucher.getLong("id"), voucher.getString("billno"));
        }
        // The grouping is built before the tracker rows are deleted and is handed to the
        // write-back only afterwards.
        Map<String, List<Map<Long, Voucher>>> billTypeToVouchers = DapVoucherUtil.getBilltypeAndVoucher(vchIdToNo);
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from t_ai_daptracker where");
        sql.appendIn(" fvoucherid", voucherIds.toArray());
        DB.execute(DBRoute.of("ai"), sql);
        DapVoucherUtil.dapWriteBackFromDelete(VoucherOperation.Delete, billTypeToVouchers);
    }
}
