/*
 * Turns a voucher operation on a batch of bills into batched SQL updates of one status column of
 * the bills' main table. Subclasses supply the column, the two values and the database route. Only
 * the ids of billToVch are used; the vouchers themselves are never read.
 */
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

/**
 * Base of the write-back plug-ins that keep a "has voucher" flag on the bill's main table: on
 * Create and Submit the flag of every bill gets getVchEnableStatus(), on Delete
 * getVchDisableStatus(); other operations change nothing. The default validation lets every bill
 * through.
 */
public abstract class AbstractDapWriteBackImpl implements IDapWriteBackBatch, IDapValidator {

    private static final int BATCH_SIZE = 1000;

    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        // Create and Submit share the enable value. BackTransBookdate and any other operation
        // reach the early return and touch no row.
        Object status;
        if (VoucherOperation.Create == operation || VoucherOperation.Submit == operation) {
            status = getVchEnableStatus();
        } else if (VoucherOperation.Delete == operation) {
            status = getVchDisableStatus();
        } else {
            return;
        }
        // The table name is the alias from the bill entity's metadata and the column comes from
        // the subclass; both are pasted into the SQL text.
        String table = EntityMetadataCache.getDataEntityType(billEntityNumber).getAlias();
        String sql = "update " + table + " set " + getVchStatusField() + " = ? where fid = ?";
        // Rows are flushed every 1000: 2500 bills run as batches of 1000, 1000 and 500, and an
        // empty map runs no statement.
        List<Object[]> params = new ArrayList<>(Math.min(billToVch.size(), BATCH_SIZE));
        for (Long billId : billToVch.keySet()) {
            params.add(new Object[]{status, billId});
            if (params.size() >= BATCH_SIZE) {
                DB.executeBatch(getDBRoute(), sql, params);
                params.clear();
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(getDBRoute(), sql, params);
        }
    }

    @Override
    public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        // Returns a new empty map on each call, so callers may fill it.
        return new HashMap<>(0);
    }

    /** The column of the bill's main table that holds the flag. */
    protected abstract String getVchStatusField();

    /** The flag's value while the bill has a voucher. */
    protected abstract Object getVchEnableStatus();

    /** The flag's value once the bill's voucher is deleted. */
    protected abstract Object getVchDisableStatus();

    /** The database of the bill's main table. */
    protected abstract DBRoute getDBRoute();
}
