/*
 * Removes and updates the accounting-integration records tied to general-ledger vouchers:
 * business-voucher headers, entries and sub-entries, tracker rows, and event-tracker write-backs.
 * Deletion goes from voucher IDs to business-voucher IDs and booked dates, then to entry IDs.
 * Children are deleted before headers inside a sharding hint built from the booked-date range, and
 * tracker rows are deleted afterwards in batches keyed by voucher ID. The update method writes the
 * same period to both business vouchers and trackers. Event-tracker rows in status 4 drive both
 * the per-bill-type status write-back and the filter that finds bills recorded only with non-push
 * source system types.
 */
package kd.bos.ext.fi.ai.v2.fah.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.VoucherOperateionSubsequentProcess;
import kd.bos.ext.fi.ai.v2.fah.FahVoucherWriteBackSqlExecutor;
import kd.bos.ext.fi.ai.v2.fah.constant.FormConstant;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

public class FahAiTrackerDao {

    private static final Log logger = LogFactory.getLog(FahAiTrackerDao.class);


    /**
     * 删除t_ai_bizvoucher，同时删除tracker关联数据t_ai_daptracker
     *
     * @param orgId      组织ID
     * @param voucherIds 凭证ID
     * @param isBacked   是否删除t_ai_bizvoucher及其分录
     */
    public static void deleteDapTrackerAndBizVch(Long orgId, Collection<Long> voucherIds, boolean isBacked) {
        // Business-voucher rows are removed only when isBacked is true; the tracker delete at the
        // end of the method runs either way.
        if (isBacked) {
            Map<Long, Date> bizVchIdAndDateMap = queryBizVoucherIdAndBookedDate(voucherIds, orgId);
            // An empty map means no business voucher matched the voucher IDs and organization, so
            // only trackers are deleted; a non-empty map also guarantees the max and min below
            // find a value.
            if (!bizVchIdAndDateMap.isEmpty()) {
                // 获取bizVchID
                Object[] bizVchIDs = bizVchIdAndDateMap.keySet().toArray();
                // 获取bizVchID对应的bizVchEntryID
                List<Long> bizVchEntryIdList = queryBizVchEntryIdById(bizVchIDs);
                boolean isEntryExist = false;
                SqlBuilder bizVchSubEntrySql = null;
                SqlBuilder bizVchEntrySql = null;
                // Entry and sub-entry deletes are built only when at least one entry ID was found;
                // isEntryExist then tells the hinted block whether to run them.
                if (!bizVchEntryIdList.isEmpty()){
                    isEntryExist= true;
                    // 删除bizVchSubEntry和bizVchEntry
                    bizVchSubEntrySql = new SqlBuilder();
                    bizVchEntrySql = new SqlBuilder();
                    // Sub-entries are matched by their parent entry ID, whereas the entry delete
                    // on the next statement matches by business-voucher header ID.
                    bizVchSubEntrySql.append("delete from t_ai_bizvouchersubentry where ")
                            .appendIn("fentryid", bizVchEntryIdList.toArray());
                    bizVchEntrySql.append("delete from t_ai_bizvoucherentry where").appendIn("fid", bizVchIDs);
                }
                // 删除bizVch
                SqlBuilder bizVchSql = new SqlBuilder();
                bizVchSql.append("delete from t_ai_bizvoucher where").appendIn("fid", bizVchIDs);
                Collection<Date> bookedDates = bizVchIdAndDateMap.values();
                // The booked-date range feeds the sharding hint: for booked dates d1 earlier than
                // d2 the hint becomes Fbookeddate >= d1 and Fbookeddate <= d2, covering every
                // business voucher being deleted.
                Date maxDate = bookedDates.stream().max(Date::compareTo).get();
                Date minDate = bookedDates.stream().min(Date::compareTo).get();

                // 按记账日期范围设置分片提示
                HintCondition min = new HintCondition("Fbookeddate", FilterType.ge, minDate);
                HintCondition max = new HintCondition("Fbookeddate", FilterType.le, maxDate);

                // All three deletes run inside one hint context opened on t_ai_bizvoucher and
                // closed by try-with-resources; sub-entries go first, then entries, then headers,
                // so children are removed before their parents.
                try (ShardingHintContext context = ShardingHintContext.createAndSet("t_ai_bizvoucher", new HintCondition[]{min, max}).prepareShardingIndex()) {
                    if (isEntryExist){
                        DB.execute(FormConstant.AI, bizVchSubEntrySql);
                        DB.execute(FormConstant.AI, bizVchEntrySql);
                    }
                    DB.execute(FormConstant.AI, bizVchSql);

                }

            }
        }
        // 删除t_ai_daptracker
        deleteDapTracker(orgId, voucherIds);
        logger.info("FahAiTrackerDao.deleteDapTrackerAndBizVch end......");
    }

    /**
     * 删除t_ai_daptracker
     *
     * @param orgId      组织ID
     * @param voucherIds 凭证ID
     */
    private static void deleteDapTracker(Long orgId, Collection<Long> voucherIds) {
        if (voucherIds == null || voucherIds.isEmpty()) {
            return;
        }
        // The IDs are split by splitbatch with size 2000, and each resulting batch gets its own
        // delete statement.
        List<List<Long>> voucherIdBatches = DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(voucherIds), 2000);
        for (List<Long> voucherIdBatch : voucherIdBatches) {
            SqlBuilder traSql = new SqlBuilder();
            traSql.append("delete from t_ai_daptracker where ");
            // A null orgId drops the organization filter, so trackers for these vouchers are
            // deleted in every organization.
            if (orgId != null) {
                traSql.append("forgid = ? and ", orgId);
            }
            traSql.appendIn("fvoucherid", voucherIdBatch.toArray());
            DB.execute(FormConstant.AI, traSql);
        }
    }

    /**
     * 根据bizVch的ID查询其子分录ID
     *
     * @param bizVchIDs 主表ID，作为子表的fid
     * @return 子表ID
     */
    static List<Long> queryBizVchEntryIdById(Object[] bizVchIDs) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fentryid from t_ai_bizvoucherentry where ").appendIn("fid", bizVchIDs);
        // Returns an empty list when no entry row has one of the given header IDs.
        return DB.query(FormConstant.AI, sql, r -> {
            List<Long> list = new ArrayList<>(16);
            while (r.next()) {
                list.add(r.getLong("fentryid"));
            }
            return list;
        });
    }

    /**
     * 查询bizVoucher的ID
     * @param voucherIds 2.x凭证ID
     * @param orgId 组织ID
     * @return bizVoucher的ID与记账日期
     */
    public static Map<Long, Date> queryBizVoucherIdAndBookedDate(Collection<Long> voucherIds, Long orgId) {
        SqlBuilder sb = new SqlBuilder();
        sb.append("select fid,fbookeddate from t_ai_bizvoucher where ");
        // voucherIds is read through toArray, so it must not be null; the result is keyed by
        // business-voucher fid, and a null orgId searches all organizations.
        sb.appendIn("fglvoucherid", voucherIds.toArray());
        if (orgId != null) {
            sb.append(" and forgid = ?", orgId);
        }
        return DB.query(FormConstant.AI, sb, r -> {
            Map<Long, Date> map = new HashMap<>(voucherIds.size());
            while (r.next()) {
                map.put(r.getLong("fid"), r.getDate("fbookeddate"));
            }
            return map;
        });
    }
    /**
     * 新事件删除凭证:按源单类型回写事件状态,然后执行凭证删除的后续处理
     *
     * @param voucherIds 凭证ids
     */
    public static void deleteNewEventVoucherProcess(List<Long> voucherIds) {
        //查询状态为4的事件单据,然后按源单类型回写
        //billtype,billIdList
        Map<String, List<Long>> billtypeAndBillIdMap = new HashMap<>(8);
        SqlBuilder sql = new SqlBuilder();
        // Only event-tracker rows in status 4 whose FGL_HEADER_ID is one of the voucher IDs are
        // collected, grouped as bill type to source bill IDs; a bill is added once per matching
        // row, so a list can hold repeats.
        sql.append(" select fsrc_billtype,fsrc_billid from t_fah_evt_tracker where");
        sql.appendIn(" FGL_HEADER_ID ", voucherIds.toArray());
        sql.append(" and fstatus = ?", "4");
        try (DataSet stats = DB.queryDataSet("DapVoucherUtil.getVoucherIdsByVoucherIdSet", FormConstant.AI, sql)) {
            while (stats.hasNext()){
                Row row = stats.next();
                billtypeAndBillIdMap.computeIfAbsent(row.getString("fsrc_billtype"),k->new ArrayList<>())
                        .add(row.getLong("fsrc_billid"));
            }
        }
        // One write-back executor is created per source bill type and called with the NEW event
        // status and that type's bill IDs; the subsequent voucher-deletion processing runs only
        // after every type has been written back.
        for (Map.Entry<String, List<Long>> entry : billtypeAndBillIdMap.entrySet()) {
            new FahVoucherWriteBackSqlExecutor(entry.getKey()).execute("deleteVoucherService",
                    FahVoucherWriteBackSqlExecutor.FahBillEvtStatusBaseDataEnum.NEW, entry.getValue());
        }
        //删除凭证以及回写
        VoucherOperateionSubsequentProcess.deleteVoucherSSP(voucherIds);
    }

    /**
     * 更新bizVch和tracker的字段
     * @param dapParams 需要更新的参数:期间,记账日期,业务日期,凭证ID
     */
    public static void updateBizVchAndTrackerByVchId(List<Object[]> dapParams) {
        // Each dapParams array must be ordered period, booked date, business date, voucher ID to
        // match the four placeholders.
        String bizVchSql = "update t_ai_bizvoucher set fperiodid = ?,fbookeddate = ?,fbizdate = ? where fglvoucherid = ?";
        DB.executeBatch(FormConstant.AI, bizVchSql, dapParams);
        List<Object[]> traParams = new ArrayList<>(dapParams.size());
        for (Object[] param : dapParams) {
            // The tracker update reuses positions 0 and 3, so {p, b, d, v} becomes {p, v}: only
            // the period changes on tracker rows.
            traParams.add(new Object[]{param[0], param[3]});
        }
        String daptracker = "update t_ai_daptracker set fperiodid = ? where fvoucherid = ?";
        DB.executeBatch(FormConstant.AI, daptracker, traParams);
        logger.info("FahAiTrackerDao.updateBizVchAndTrackerByVchId end......");
    }

    /**
     * 找出状态为4的事件记录中,只有不推送类型(8,9)而没有推送类型(0,1)的单据ID
     * @param successPkIds 需要关联撤回的单据Obj
     * @param billType 单据类型
     * @return 不推送的单据ID
     */
    public static Set<Long> collectNotPushBillIds(List<Object> successPkIds, String billType) {
        if (successPkIds == null || successPkIds.isEmpty() || StringUtils.isBlank(billType)) {
            return Collections.emptySet();
        }
        // IDs are converted through toString and Long.parseLong, so each object must print as a
        // decimal long, otherwise a NumberFormatException ends the method.
        List<Long> billIdList = successPkIds.stream().map(m -> Long.parseLong(m.toString())).collect(Collectors.toList());
        Set<Long> pushBillIds = new HashSet<>(billIdList.size());
        Set<Long> noPushBillIds = new HashSet<>(billIdList.size());
        // Bill IDs are queried 1000 per batch against the fi route; both sets accumulate across
        // all batches.
        List<List<Long>> billIdBatches = DapBuildVoucherCommonUtil.splitbatch(billIdList, 1000);
        for (List<Long> billIdBatch : billIdBatches) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select distinct fsrc_billid, fsrc_systype from t_fah_evt_tracker where fsrc_billtype = ?", billType);
            sql.appendIn(" and fsrc_billid", billIdBatch.toArray());
            sql.append(" and fstatus = '4'");
            try (DataSet dataSet = DB.queryDataSet(FahAiTrackerDao.class.getName() + ".collectNotPushBillIds", DBRoute.of("fi"), sql)) {
                for (Row row : dataSet) {
                    Long billId = row.getLong("fsrc_billid");
                    String srcSysType = row.getString("fsrc_systype");
                    // System types 0 and 1 count as push, 8 and 9 as no push, and any other value
                    // is ignored; bill 10 with rows of type 0 and 8 lands in both sets, while bill
                    // 11 with only type 9 lands in noPushBillIds alone.
                    if ("0".equals(srcSysType) || "1".equals(srcSysType)) {
                        pushBillIds.add(billId);
                    } else if ("8".equals(srcSysType) || "9".equals(srcSysType)) {
                        noPushBillIds.add(billId);
                    }
                }
            }
        }
        // 在不推送的单据中去除有推送记录的单据,剩下的即为只有不推送记录的单据
        noPushBillIds.removeAll(pushBillIds);
        return noPushBillIds;
    }

}
