/*
 * Looks up ids in tables on the "ai" database route that belong to given source bills: request ids
 * of event tasks, ids of event headers and ids of accounting headers. Each public lookup passes
 * its query method to queryBySplit, which cuts the bill ids into batches of a configured size,
 * runs the query once per batch and merges the results into one set. getTaskType reads the type of
 * a single request task through an ORM query.
 */
package kd.bos.ext.fi.ai;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.ai.v2.fah.SysParamConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FahVoucherUtil {
    private static final Log logger = LogFactory.getLog(FahVoucherUtil.class);
    public static final DBRoute AI = DBRoute.of("ai");

    /**
     * 根据单据ids集合和单据编码,获取业务事件任务id
     *
     * @param billPks    单据ids集合
     * @param billType 单据编码
     * @return Set<Long>
     */
    public static Set<Long> getCreateEvtTaskInfo(Collection<Long> billPks, String billType) {
        return queryBySplit(billPks, billType, FahVoucherUtil::queryCreateEvtTaskInfo);
    }

    /**
     * 查询
     *
     * @param billIds 单据ids
     * @param billType 单据编码
     * @return 任务id集合
     */
    public static Set<Long> queryCreateEvtTaskInfo(Collection<Long> billIds, String billType) {
        // Only frequestid is kept from each row, and the set merges repeats, so several bills in
        // one batch may give a single task id.
        Set<Long> resultTaskIds = new HashSet<>(4);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.frequestid, b.fsrcbillid from t_fah_task_batch a , ");
        sqlBuilder.append(" t_fah_task_batch_en b where a.fid = b.fid ");
        sqlBuilder.append(" and a.fbilltype = ?", new Object[]{billType});
        // Each bill id becomes one bound value of the IN list; queryBySplit keeps the list no
        // longer than the configured batch size.
        sqlBuilder.appendIn(" and b.fsrcbillid ", billIds.toArray());

        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = DB.queryDataSet("FahVoucherUtil.getCreateEvtTaskInfo", AI, sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long taskId = row.getLong("frequestid");
                resultTaskIds.add(taskId);
            }
        }
        return resultTaskIds;
    }




    /**
     * 根据业务数据ids,单据编码获取业务事件数据
     *
     * @param billPks    单据ids
     * @param billType 单据编码
     * @return Set<Long>
     */
    public static Set<Long> getBuildEvtData(Collection<Long> billPks, String billType) {
        return queryBySplit(billPks, billType, FahVoucherUtil::getEvtIds);
    }

    protected static Set<Long> getEvtIds(Collection<Long> billIds, String billType) {
        SqlBuilder sql = new SqlBuilder();
        sql.append(" select fid from t_fah_event_header where");
        sql.append(" fsrc_billtype =?", new Object[]{billType});
        sql.append("  and fstatus = ? ", new Object[]{"4"});
        sql.append("  and fispreview = ?", new Object[]{"0"});
        // Only headers with status "4" that are not previews ("0") are matched, with every value
        // bound as a parameter.
        sql.appendIn(" and fsrc_billid ", billIds.toArray());
        Set<Long> evtIds = new HashSet<>();
        try (DataSet dataSet = DB.queryDataSet("FahVoucherUtil.getEvtIds", AI, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                evtIds.add(row.getLong("fid"));
            }
        }

        return evtIds;
    }

    /**
     * 根据业务数据ids,单据编码获取核算标识数据
     *
     * @param billPks    单据ids
     * @param billType 单据编码
     * @return Set<Long>
     */
    public static Set<Long> getBuildXlaIds(Collection<Long> billPks, String billType) {
        return queryBySplit(billPks, billType, FahVoucherUtil::getXlaIds);
    }

    protected static Set<Long> getXlaIds(Collection<Long> billIds, String billType) {
        SqlBuilder sql = new SqlBuilder();
        sql.append(" select fid from t_fah_ae_headers where");
        sql.append(" fsrc_billtype =?", new Object[]{billType});
        sql.append("  and fstatus = ? ", new Object[]{"4"});
        // Unlike getEvtIds, there is no preview filter here, so preview rows with status "4" are
        // included.
        sql.appendIn(" and fsrc_billid ", billIds.toArray());
        Set<Long> xlaIds = new HashSet<>();
        try (DataSet dataSet = DB.queryDataSet("FahVoucherUtil.getEvtIds", AI, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                xlaIds.add(row.getLong("fid"));
            }
        }

        return xlaIds;
    }

    /**
     * 重载查询方法, 可以进行单据分组查询
     *
     * @param billPks    单据ids
     * @param billType 单据编码
     * @param function   查询接口
     * @return Set<Long>
     */
    protected static Set<Long> queryBySplit(Collection<Long> billPks, String billType,
        BiFunction<Collection<Long>, String, Set<Long>> function) {
        int size = billPks.size();
        // The batch size comes from the system parameter with a default of 2000; a non-numeric
        // value throws NumberFormatException.
        int batchSize = Integer.parseInt(SysParamConfig.get("fah.evt.sqlExecuteBatchSize", "2000"));
        if (size > batchSize) {
            Set<Long> taskIdSet = new HashSet<>(billPks.size());
            Set<Long> cache = new HashSet<>(billPks.size());
            int i = 0;
            for (Long billId : billPks) {
                cache.add(billId);
                i++;
                // A batch is flushed when i reaches a multiple of batchSize or the last id; with
                // 4500 ids and a batch size of 2000, queries run at i = 2000, 4000 and 4500, on
                // 2000, 2000 and 500 ids.
                if (i % batchSize != 0 && i != size) {
                    continue;
                }
                taskIdSet.addAll(function.apply(cache, billType));
                // The same cache set is reused for every batch and cleared right after each call,
                // so the query function must finish with it during the call, as the shown queries
                // do by copying it with toArray.
                cache.clear();
            }
            return taskIdSet;
        }
        // Collections no larger than one batch are queried once, on a HashSet copy that also drops
        // repeated bill ids.
        return function.apply(new HashSet<>(billPks), billType);
    }

    /**
     * 根据任务ID获取任务类型
     * @param taskId 任务ID
     */
    public static String getTaskType(Long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne("fah_request_task", "tasktype", new QFilter[]{new QFilter("id", "=", taskId)});
        // "3" is returned when no fah_request_task row matches the id.
        String taskType = "3";
        if (task != null) {
            taskType = task.getString("tasktype");
        }
        return taskType;
    }

}
