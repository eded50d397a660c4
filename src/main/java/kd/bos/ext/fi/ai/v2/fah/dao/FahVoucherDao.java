/*
 * Answers bill-to-voucher questions in both directions on the ai route. Most queries merge the two
 * trackers through union all and then remove duplicates in Java with linked sets, so results keep
 * the first-seen order of the rows. Empty id collections give empty results without running SQL.
 */
package kd.bos.ext.fi.ai.v2.fah.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Which vouchers came from which bills, read from both trackers: t_ai_daptracker (vouchers of the
 * voucher templates) and t_fah_evt_tracker rows in status "4" (vouchers generated from events).
 * Every list and map returned is a new, mutable one.
 */
public class FahVoucherDao {

    private static final DBRoute AI = DBRoute.of("ai");

    /** The distinct ids of the vouchers generated from the bills of the type. */
    public static List<Long> queryVoucherId(String billType, Set<Long> billIds) {
        // A linked set, so a voucher found in both trackers, or for two bills, is listed once.
        Set<Long> voucherIds = new LinkedHashSet<>();
        // Returning early also keeps an empty in list out of the SQL.
        if (billIds == null || billIds.isEmpty()) {
            return new ArrayList<>(voucherIds);
        }
        SqlBuilder sql = new SqlBuilder();
        // Both halves alias their id column as fvchid, so the union reads a single column.
        sql.append("select fvoucherid fvchid from t_ai_daptracker where fbilltype = ?", billType);
        sql.appendIn(" and fsourcebillid", billIds.toArray());
        sql.append(" union all select fgl_header_id fvchid from t_fah_evt_tracker where fsrc_billtype = ?", billType);
        sql.append(" and fstatus = ?", "4");
        sql.appendIn(" and fsrc_billid", billIds.toArray());
        try (DataSet rows = DB.queryDataSet("FahVoucherDao.queryVoucherId", AI, sql)) {
            for (Row row : rows) {
                Long voucherId = row.getLong("fvchid");
                // Null and 0 ids are skipped, so an empty list means neither tracker holds a
                // voucher for these bills.
                if (voucherId != null && voucherId != 0L) {
                    voucherIds.add(voucherId);
                }
            }
        }
        return new ArrayList<>(voucherIds);
    }

    /** Bill type to the distinct ids of the bills the vouchers were generated from. */
    public static Map<String, List<Long>> queryBillIds(List<Long> voucherIds) {
        // Maps each bill type to a linked set, so a bill linked to two vouchers is counted once;
        // types keep the order in which they first appear.
        Map<String, Set<Long>> bills = new LinkedHashMap<>();
        if (voucherIds != null && !voucherIds.isEmpty()) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fbilltype fbilltype, fsourcebillid fbillid from t_ai_daptracker where");
            sql.appendIn(" fvoucherid", voucherIds.toArray());
            // Only event tracker rows in status "4" join the union, as in the other queries here.
            sql.append(" union all select fsrc_billtype fbilltype, fsrc_billid fbillid from t_fah_evt_tracker where fstatus = ?", "4");
            sql.appendIn(" and fgl_header_id", voucherIds.toArray());
            try (DataSet rows = DB.queryDataSet("FahVoucherDao.queryBillIds", AI, sql)) {
                for (Row row : rows) {
                    bills.computeIfAbsent(row.getString("fbilltype"), k -> new LinkedHashSet<>()).add(row.getLong("fbillid"));
                }
            }
        }
        // The sets become lists at the end; null or empty voucher ids give an empty map.
        Map<String, List<Long>> result = new LinkedHashMap<>(bills.size());
        bills.forEach((billType, ids) -> result.put(billType, new ArrayList<>(ids)));
        return result;
    }

    /**
     * The bills of the type, among those of the map, that still have a generated voucher: the
     * ones that have to go with the bills being processed.
     */
    public static List<Long> queryCompleteBillIds(Map<String, List<Long>> billMap, String billType) {
        // A null map, a missing type or an empty list each give an empty list without a query.
        Collection<Long> billIds = billMap == null ? null : billMap.get(billType);
        if (billIds == null || billIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Input ids are deduplicated before they go into both in lists.
        Set<Long> ids = new HashSet<>(billIds);
        Set<Long> hasVoucher = new LinkedHashSet<>();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fsourcebillid fbillid from t_ai_daptracker where fbilltype = ?", billType);
        sql.appendIn(" and fsourcebillid", ids.toArray());
        sql.append(" union all select fsrc_billid fbillid from t_fah_evt_tracker where fsrc_billtype = ?", billType);
        sql.append(" and fstatus = ?", "4");
        sql.appendIn(" and fsrc_billid", ids.toArray());
        try (DataSet rows = DB.queryDataSet("FahVoucherDao.queryCompleteBillIds", AI, sql)) {
            for (Row row : rows) {
                // A bill found in both trackers is listed once: for bills 1, 2 and 3, where only 2
                // has a tracker row, the result is [2].
                hasVoucher.add(row.getLong("fbillid"));
            }
        }
        return new ArrayList<>(hasVoucher);
    }

    /**
     * Whether any of the bills already has a general-ledger voucher. For external data (isAiEvent)
     * the bills are those of the groups, by their model's bill type.
     */
    public static boolean existGLVoucher(boolean isAiEvent, String entityId, Set<Long> billIds,
            Map<String, List<Long>> billTypeGroups) {
        if (!isAiEvent) {
            // Outside external data the entity id serves as the bill type, and any voucher id at
            // all means true.
            return !queryVoucherId(entityId, billIds).isEmpty();
        }
        // Groups are queried one by one, and the loop stops at the first group that has a voucher.
        for (Map.Entry<String, List<Long>> group : billTypeGroups.entrySet()) {
            if (!queryVoucherId(group.getKey(), new HashSet<>(group.getValue())).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The ids of the voucher entry marks (fah_unrecord_voucher) that the request created. */
    public static List<Long> queryIfVoucherByRequestId(long requestId) {
        List<Long> ids = new ArrayList<>();
        for (Object id : QueryServiceHelper.queryPrimaryKeys("fah_unrecord_voucher",
                new QFilter("requestid", "=", requestId).toArray(), null, -1)) {
            // Primary keys come back as Objects and are cast to Long one by one.
            ids.add((Long) id);
        }
        return ids;
    }

    /**
     * The general-ledger vouchers generated from the bills' events (t_fah_evt_tracker rows in
     * status "4"). For external data (isAiEvent) the bills are those of the groups.
     */
    public static Set<Long> queryEvtTrackerInfo(boolean isAiEvent, String billType, Set<Long> billIds,
            Map<String, List<Long>> billTypeGroups) {
        // For external data only the groups count, and billType and billIds are ignored; otherwise
        // the one type with its ids forms the only group.
        Map<String, Collection<Long>> bills = new LinkedHashMap<>();
        if (isAiEvent) {
            bills.putAll(billTypeGroups);
        } else {
            bills.put(billType, billIds);
        }
        Set<Long> voucherIds = new LinkedHashSet<>();
        for (Map.Entry<String, Collection<Long>> group : bills.entrySet()) {
            // Groups with null or empty ids are skipped, so no query has an empty in list.
            if (group.getValue() == null || group.getValue().isEmpty()) {
                continue;
            }
            // Runs one query per group and reads only t_fah_evt_tracker, unlike queryVoucherId,
            // which also reads t_ai_daptracker.
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fgl_header_id from t_fah_evt_tracker where fsrc_billtype = ?", group.getKey());
            sql.append(" and fstatus = ?", "4");
            sql.appendIn(" and fsrc_billid", group.getValue().toArray());
            try (DataSet rows = DB.queryDataSet("FahVoucherDao.queryEvtTrackerInfo", AI, sql)) {
                for (Row row : rows) {
                    // Null and 0 header ids are dropped, as in queryVoucherId.
                    Long voucherId = row.getLong("fgl_header_id");
                    if (voucherId != null && voucherId != 0L) {
                        voucherIds.add(voucherId);
                    }
                }
            }
        }
        return voucherIds;
    }
}
