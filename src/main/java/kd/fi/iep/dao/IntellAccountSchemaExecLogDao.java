/*
 * Records the logs of an intelligent accounting scheme run in database tables: one summary row per
 * scheme run, one summary row per operation, and one detail row per processed bill. A run starts
 * with insertExceSumLog, and each operation then gets a row from insertOperSumLog, linked to the
 * run by schemasumlogid. updateExecuteLog turns each OperationResult into failure detail rows,
 * removes the detail rows of bills that succeeded, moves the success and failure counts on the
 * operation summary, and pushes progress into the shared cache. The stop, finish and timeout paths
 * close the rows through parameterised SQL, where each parameter list must follow the placeholder
 * order of its statement.
 */
package kd.fi.iep.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;

/**
 * @desc 智能核算执行日志
 */
public class IntellAccountSchemaExecLogDao {
    /**
     * Shared by every static method here; used for the info, error and warning messages about
     * detail-log inserts and cache refreshes.
     */
    private static final Log logger = LogFactory.getLog("IntellAccountSchemaExecLogDao");
    /**
     * Static monitor taken by refreshProgressCache, so that two threads in this JVM never
     * interleave reading, changing and writing back the cached run info of a scheme.
     */
    private static final Object PROGRESS_CACHE_LOCK = new Object();
    /**
     * 更新汇总结果t_gl_intellschemasumlog
     */
    private static final String updateSumLogSql = "update t_gl_intellschemasumlog set fexecenddate = ?,fquantity = fquantity + ?, fexecstatus = (case fexecstatus when  '3' then '3' else ? end),fexecutedetails = ?  where fid = ?;";

    /**
     * Unlike updateSumLogSql, this statement overwrites fexecstatus with no guard, and it adds to
     * both fquantity and ffailsumquantity. Its parameter order is end date, quantity increment,
     * fail-sum increment, details, status, id.
     */
    private static final String update2SumLogSql = "update t_gl_intellschemasumlog set fexecenddate = ?,fquantity = fquantity + ?,ffailsumquantity = ffailsumquantity + ?,fexecutedetails = ?, fexecstatus = ? where fid = ?;";

    /**
     * The fourth placeholder compares the bound quantity itself, so when the caller passes a
     * quantity of 0 or less no row matches at all. The date bounds are exclusive on both ends, and
     * only rows with fquantity = 0 are changed.
     */
    private static final String update4SumLogSql = "update t_gl_intellschemasumlog set ffailsumquantity = ffailsumquantity + ?  where fexecstartdate > ? and fexecstartdate < ? and fintelschemaId = ? and ? > 0 and fquantity = 0;";

    /**
     * Sets the carried-forward failure total of one summary row back to zero, by fid.
     */
    private static final String clearFailSumQuantitySql = "update t_gl_intellschemasumlog set ffailsumquantity = 0 where fid = ?;";

    /**
     * Returns at most one fid: the scheme's newest summary row by start date, other than the one
     * whose id is bound to the NOT IN.
     */
    private static final String selectLatestOtherSumLogSql = "select top 1 fid from t_gl_intellschemasumlog where fintelschemaid = ? and fid not in (?) order by fexecstartdate desc;";

    /**
     * 更新操作汇总日志
     */
    private static final String updateOperSumLogExecResultSql = "update t_gl_intellopersumlog set fexecenddate = ?,fexecstatus = (case fexecstatus when '3' then '3' else ? end) ,fexecdetail = ? where fid = ?;";

    /**
     * Overwrites status and detail, adds the success and fail increments to the running counters,
     * and replaces fbillqty outright. The order is end date, status, detail, success increment,
     * fail increment, bill quantity, id.
     */
    private static final String update2OperSumLogExecResultSql = "update t_gl_intellopersumlog set fexecenddate = ?,fexecstatus = ? ,fexecdetail = ?, fsuccessbillqty = fsuccessbillqty + ?, ffailbillqty = ffailbillqty + ?, fbillqty = ? where fid = ?;";

    /**
     * Moves a count from failed to succeeded. The fail side is floored at zero: with ffailbillqty
     * 5 and a bound size of 3 the row becomes fail 2 and success +3, while with ffailbillqty 2 it
     * becomes fail 0. The same size must be bound to the first three placeholders.
     */
    private static final String update2OperSumLogHistorySql = "update t_gl_intellopersumlog set fsuccessbillqty = fsuccessbillqty + ?, ffailbillqty = (case when ffailbillqty > ? then ffailbillqty - ? else 0 end) where fid = ?;";

    /**
     * Unlike the two statements above, every counter is written as an absolute value, so any
     * earlier increments are replaced.
     */
    private static final String finalizeOperSumLogSql = "update t_gl_intellopersumlog set fexecenddate = ?, fexecstatus = ?, fexecdetail = ?, fsuccessbillqty = ?, ffailbillqty = ?, fbillqty = ? where fid = ?;";

    /**
     * Passes a quantity of 0, so fquantity keeps its value, and the details are set to an empty
     * string through the five-argument overload.
     */
    public static void updateExecSumLog(long id, String execstatus, Date execEnddate) {
        updateExecSumLog(id, Integer.valueOf(0), execstatus, execEnddate);
    }

    /**
     * 调度中止时，处理执行日志
     *
     * @param schemeExecInfo
     */
    public static void stopExecuteSchema(IntellSchemeExecInfo schemeExecInfo) {
        // 根据执行类型确定中止描述
        String sumStatus = ExecuteStatus.STOP.getStatus();
        // The counts come from the scheme run info and are used only in the message. The summary
        // row itself gets increments of 0 below.
        int successBillSumQty = schemeExecInfo.getRecordTSC();
        int failBillSumQty = schemeExecInfo.getRecordTFC();
        int billSumQty = schemeExecInfo.getRecordTC();
        String executeDetails = null;
        IntellExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();
        // Only AUTO and MANUAL set a message. For any other execute type executeDetails stays null
        // and null is written to fexecutedetails.
        if (ExecuteType.AUTO == exceOperInfo.getExecuteType()) {
            executeDetails = String.format(ResManager.loadKDString("因到达方案设置的“中止执行时间”，该方案已被中止执行。本次执行共获取%1$d条数据，成功%2$d条，错误%3$d条。", "IntellAccountSchemaExecLogDao_2", "bos-ext-fi"), billSumQty, successBillSumQty, failBillSumQty);
        }
        if (ExecuteType.MANUAL == exceOperInfo.getExecuteType()) {
            executeDetails = String.format(ResManager.loadKDString("该方案已被手动中止执行。本次执行共获取%1$d条数据，成功%2$d条，错误%3$d条。", "IntellAccountSchemaExecLogDao_3", "bos-ext-fi"), billSumQty, successBillSumQty, failBillSumQty);
        }
        // Quantity and fail-sum increments are both 0, so only the end date, the details and the
        // status change, and the STOP status replaces whatever status the row held.
        IntellAccountSchemaExecLogDao.update2ExecuteSumLog(exceOperInfo.getSumLogId(), 0, sumStatus, new Date(), 0, executeDetails);
    }

    /**
     * 更新方案执行日志
     */
    public static void update2SchemaSumLog(long sumLogId, int quantity, String execStatus, Date date, int failSumPkIdSize, int successBillSumQty, int failBillSumQty, ExecuteType execType) {
        String executeDetails;
        // Zero quantity is tested first, so a stopped run that fetched nothing still gets the
        // no-data message rather than a stop message.
        if (quantity == 0) {
            executeDetails = ResManager.loadKDString("该方案不存在可执行的数据。", "IntellAccountSchemaExecLogDao_7", "bos-ext-fi");
        } else if (execStatus.equals(ExecuteStatus.STOP.getStatus())) {
            // Any execute type other than AUTO, null included, gets the manual-stop wording.
            if (execType == ExecuteType.AUTO) {
                executeDetails = String.format(ResManager.loadKDString("因到达方案设置的“中止执行时间”，该方案已被中止执行。本次执行共获取%1$d条数据，成功%2$d条，错误%3$d条。", "IntellAccountSchemaExecLogDao_2", "bos-ext-fi"),
                        quantity, successBillSumQty, failBillSumQty);
            } else {
                executeDetails = String.format(ResManager.loadKDString("该方案已被手动中止执行。本次执行共获取%1$d条数据，成功%2$d条，错误%3$d条。", "IntellAccountSchemaExecLogDao_3", "bos-ext-fi"),
                        quantity, successBillSumQty, failBillSumQty);
            }
        } else {
            // Example: quantity 10, success 7, fail 3 formats to a message reporting 10 fetched, 7
            // succeeded and 3 failed. The counts are only formatted here; nothing checks that
            // success plus fail equals quantity.
            executeDetails = String.format(ResManager.loadKDString("本次方案执行共获取%1$d条数据，成功%2$d条，错误%3$d条。", "IntellAccountSchemaExecLogDao_4", "bos-ext-fi"),
                    quantity, successBillSumQty, failBillSumQty);
        }
        // failSumPkIdSize is added to the row's ffailsumquantity, while quantity is added to
        // fquantity.
        update2ExecuteSumLog(sumLogId, quantity, execStatus, date, failSumPkIdSize, executeDetails);
    }

    /**
     * 将方案最近一次其他执行记录的失败总数量清零
     */
    public static void updateIntelSchemaSumLog(long intelschemaId, long id) {
        // The order matches selectLatestOtherSumLogSql: scheme id first, then the summary id to
        // exclude.
        List<Object> paramsList = new ArrayList(2);
        paramsList.add(intelschemaId);
        paramsList.add(id);

        List<Object> latestfids = new ArrayList(1);//用于存放最近的fid
        // With TOP 1 the callback adds at most one fid. When the scheme has no other summary row
        // the list stays empty and nothing is cleared.
        DB.query(DBRoute.of("gl"), selectLatestOtherSumLogSql, paramsList.toArray(), rs -> {
            while (rs.next()) {
                latestfids.add(rs.getLong("fid"));
            }
            return null;
        });

        //将上一条执行记录的失败数量清零
        if (latestfids.size() > 0) {
            // Only the failure total of that earlier row is reset; the row named by id is left
            // untouched.
            DB.execute(DBRoute.of("gl"), clearFailSumQuantitySql, new Object[]{latestfids.get(0)});
        }
    }

    /**
     * 更新汇总结果
     */
    public static void updateExecSumLog(long id, Integer quantity, String execstatus, Date execEnddate) {
        // Delegates with an empty details string, so any existing fexecutedetails is overwritten
        // with "".
        updateExecSumLog(id, quantity, execstatus, execEnddate, "");
    }

    /**
     * 更新汇总结果
     */
    public static void updateExecSumLog(long id, Integer quantity, String execstatus, Date execEnddate, String executedetails) {
        // Adds five values in the order updateSumLogSql expects. Its status is guarded, so a row
        // whose fexecstatus is already '3' keeps '3' whatever execstatus is passed. Quantity is
        // added: 5 stored plus 4 passed gives 9.
        List<Object> paramsLst = new ArrayList(4);
        paramsLst.add(execEnddate);
        paramsLst.add(quantity);
        paramsLst.add(execstatus);
        paramsLst.add(executedetails);
        paramsLst.add(id);
        DB.execute(DBRoute.of("gl"), updateSumLogSql, paramsLst.toArray());
    }

    /**
     * 批量更新汇总结果
     */
    private static void updateExecSumLog(List<Object[]> params) {
        // An empty batch returns before any database call is made.
        if (params.size() == 0) {
            return;
        }
        // Each array must hold the five updateSumLogSql parameters in order: end date, quantity
        // increment, status, details, id.
        DB.executeBatch(DBRoute.of("gl"), updateSumLogSql, params);
    }

    /**
     * 更新执行汇总日志tab 执行结果
     * 1、更新状态和执行描述
     * 2、累加获取数量
     * 3、累加失败总数量
     */
    public static void update2ExecuteSumLog(long id, Integer quantity, String execstatus, Date execEnddate, Integer failSumPkIdSize, String executeDetails) {
        // The list order follows update2SumLogSql, not the order of this method's parameters:
        // failSumPkIdSize goes third and execstatus fifth.
        List<Object> paramsList = new ArrayList(6);
        paramsList.add(execEnddate);
        paramsList.add(quantity);
        paramsList.add(failSumPkIdSize);
        paramsList.add(executeDetails);
        paramsList.add(execstatus);
        paramsList.add(id);
        DB.execute(DBRoute.of("gl"), update2SumLogSql, paramsList.toArray());
    }

    /**
     * 对时间范围内未获取到数据的方案执行日志，累加方案失败总数量
     * ffailsumquantity = ffailsumquantity + ?
     */
    public static void update4SchemaSumLog(long schemaId, Integer quantity, Date execStartdateFrom, Date execStartdateTo, Integer failSumPkIdSize) {
        // Only forwards to update4ExecuteSumLog with the same arguments.
        update4ExecuteSumLog(schemaId, quantity, execStartdateFrom, execStartdateTo, failSumPkIdSize);
    }

    public static void update4ExecuteSumLog(long schemaId, Integer quantity, Date execStartdateFrom, Date execStartdateTo, Integer failSumPkIdSize) {
        // failSumPkIdSize is bound first and quantity last, because quantity fills the "? > 0"
        // guard at the end of update4SumLogSql.
        List<Object> paramsList = new ArrayList(6);
        paramsList.add(failSumPkIdSize);
        paramsList.add(execStartdateFrom);
        paramsList.add(execStartdateTo);
        paramsList.add(schemaId);
        paramsList.add(quantity);
        DB.execute(DBRoute.of("gl"), update4SumLogSql, paramsList.toArray());
    }

    /**
     * 处理执行后数据
     */
    @Deprecated
    public static void uptateSchemaSumLog(Map<String, Object> processMap) {
        // Each entry is read through toString and parsed, so a missing key raises a
        // NullPointerException and a non-numeric value raises a NumberFormatException.
        int billqty = Integer.parseInt(processMap.get("billqty").toString());//本次执行处理总数
        int successBillSumQty = Integer.parseInt(processMap.get("successbillqty").toString());//处理成功数量
        int failBillSumQty = Integer.parseInt(processMap.get("failbillqty").toString());//处理失败数量
        // The quantity added to the summary row is success plus fail, not billqty. Example:
        // billqty 12, success 8, fail 2 adds 10 to fquantity, while the message reports 12
        // fetched.
        int count = successBillSumQty + failBillSumQty;

        // The value must be a Long; another type fails the cast, and null fails when it is unboxed
        // for update2ExecuteSumLog.
        Long id = (Long) processMap.get("schemasumlogid");
        String executeDetails = String.format(ResManager.loadKDString("该方案已被手动中止执行。本次执行共获取%1$d条数据，成功%2$d条，错误%3$d条。", "IntellAccountSchemaExecLogDao_5", "bos-ext-fi"), billqty, successBillSumQty, failBillSumQty);
        String execStatus = ExecuteStatus.STOP.getStatus();//中止执行
        // The fail-sum increment is 0, so ffailsumquantity is left unchanged.
        update2ExecuteSumLog(id, count, execStatus, new Date(), 0, executeDetails);
    }

    /**
     * 插入汇总执行结果
     */
    public static long insertExceSumLog(Long intelschemaId, Date execstartdate, String taskId, ExecuteType type) {
        // The table name for id generation is taken from the entity's alias, so the id comes from
        // the same sequence the saved row uses.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("gl_intelschemasumlog");
        String tableName = obj.getDataEntityType().getAlias();
        final long[] ids = DBServiceHelper.genLongIds(tableName, 1);
        long id = ids[0];
        obj.set("id", id);
        obj.set("intelschemaid", intelschemaId);
        obj.set("execstartdate", execstartdate);
        //执行中
        obj.set("execstatus", ExecuteStatus.PROCESSING.getStatus());
        obj.set("taskid", taskId);
        obj.set("type", type.getValue());
        // Every new summary row starts with 0 in the "date" field.
        obj.set("date", 0);

        List<Object> paramList = new ArrayList(1);
        paramList.add(intelschemaId);

        List<Object> latestFailSumQty = new ArrayList(1);//用于存放最近一次执行的失败总数量
        // This read goes through the "fi" route, unlike the "gl" route of the update statements.
        // Only earlier runs with fquantity > 0 are considered, so runs that fetched nothing never
        // supply the carried-over value.
        DB.query(DBRoute.of("fi"), "select top 1 ffailsumquantity from t_gl_intellschemasumlog where fintelschemaid = ? and fquantity > 0 order by fexecstartdate desc;", paramList.toArray(), rs -> {
            while (rs.next()) {
                latestFailSumQty.add(rs.getInt("ffailsumquantity"));
            }
            return null;
        });

        // The newest failure total is carried into the new row, or 0 if the scheme has no earlier
        // run with data. ffailsumquantity therefore accumulates across runs until
        // updateIntelSchemaSumLog clears it.
        obj.set("failsumquantity", latestFailSumQty.size() == 0 ? 0 : latestFailSumQty.get(0));
        //保存事务日志
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{obj});
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
        // Runs after the save has committed and writes null into fexecenddate, so the new row
        // starts with no end date.
        DB.execute(DBRoute.of("fi"), " update t_gl_intellschemasumlog set fexecenddate = ? where fid = ?", new Object[]{null, id});
        return id;
    }

    /**
     * 插入处理结果
     */
    public static long insertOperSumLog(Long intelschemaId, Long schemasumlogid, Date execstartdate, IntellExceOperInfo src, Integer billQty, String execdetail) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("gl_intellopersumlog");
        String tableName = obj.getDataEntityType().getAlias();
        final long[] ids = DBServiceHelper.genLongIds(tableName, 1);
        long id = ids[0];
        obj.set("id", id);
        obj.set("intelschemaid", intelschemaId);
        obj.set("bizapp", src.getAppId());
        obj.set("bussiness", src.getBussiness());
        obj.set("oper", src.getOper());
        obj.set("schemasumlogid", schemasumlogid);
        // A null start date is replaced with the current time, so execstartdate is always set on
        // the saved row.
        if (execstartdate == null) {
            execstartdate = new Date();
        }
        obj.set("execstartdate", execstartdate);
        // Each operation row starts as PROCESSING, and billQty and execdetail are stored as
        // passed.
        obj.set("execstatus", ExecuteStatus.PROCESSING.getStatus());
        obj.set("billqty", billQty);
        obj.set("execdetail", execdetail);
        // The save runs in its own new transaction, as in insertExceSumLog, and the returned id is
        // only valid once it has committed without an exception.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{obj});
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
        return id;
    }

    /**
     * 更新操作汇总日志
     */
    public static void updateOperSumLog(long id, String execstatus, Date execEnddate, String errorMsg, int qty) {
        // Only end date, status, detail and id are bound, in the order
        // updateOperSumLogExecResultSql expects. The status keeps '3' if the row already holds it.
        List<Object> paramsLst = new ArrayList(3);
        paramsLst.add(execEnddate);
        paramsLst.add(execstatus);
        paramsLst.add(errorMsg);
        paramsLst.add(id);
        DB.execute(DBRoute.of("gl"), updateOperSumLogExecResultSql, paramsLst.toArray());
    }

    /**
     * 批量更新操作汇总日志
     */
    private static void updateOperSumLog(List<Object[]> params) {
        // Skips the database call when there are no rows to update.
        if (params.size() == 0) {
            return;
        }
        // Each array must hold end date, status, detail and id, in that order.
        DB.executeBatch(DBRoute.of("gl"), updateOperSumLogExecResultSql, params);
    }

    /**
     * 更新操作汇总日志
     */
    public static void update2OperSumLog(long id, String execstatus, Date execEnddate, String errorMsg, int qty, int successBillQty, int failBillQty) {
        // Seven values follow update2OperSumLogExecResultSql: successBillQty and failBillQty are
        // added to the counters, while qty replaces fbillqty.
        List<Object> paramsList = new ArrayList(3);
        paramsList.add(execEnddate);
        paramsList.add(execstatus);
        paramsList.add(errorMsg);
        paramsList.add(successBillQty);
        paramsList.add(failBillQty);
        paramsList.add(qty);
        paramsList.add(id);
        DB.execute(DBRoute.of("gl"), update2OperSumLogExecResultSql, paramsList.toArray());
    }

    /**
     * One operation summary is moved by size bills from failed to succeeded, with failures floored
     * at zero by the SQL.
     */
    public static void update2OperSumLogHistory(long id, int size) {
        List<Object> paramsList = new ArrayList(3);
        paramsList.add(size);
        paramsList.add(size);
        paramsList.add(size);
        paramsList.add(id);
        DB.execute(DBRoute.of("gl"), update2OperSumLogHistorySql, paramsList.toArray());
    }

    /**
     * Each array must be {size, size, size, id}, the same layout the single-row overload builds.
     */
    public static void update2OperSumLogHistory(List<Object[]> params) {
        if (params.size() == 0) {
            return;
        }
        DB.executeBatch(DBRoute.of("gl"), update2OperSumLogHistorySql, params);
    }

    /**
     * Writes the final figures of an operation summary, replacing the counters that
     * update2OperSumLog and update2OperSumLogHistory increment.
     */
    public static void finalizeOperSumLog(long id, String execStatus, Date execEnddate, String errorMsg, int billQty, int successBillQty, int failBillQty) {
        List<Object> paramsList = new ArrayList(7);
        paramsList.add(execEnddate);
        paramsList.add(execStatus);
        paramsList.add(errorMsg);
        paramsList.add(successBillQty);
        paramsList.add(failBillQty);
        paramsList.add(billQty);
        paramsList.add(id);
        DB.execute(DBRoute.of("gl"), finalizeOperSumLogSql, paramsList.toArray());
    }

    /**
     * Checks whether the entity's field map has key as a key; a field name not in the map returns
     * false.
     */
    public static boolean containsProperty(MainEntityType type, String key) {
        return type.getAllFields().containsKey(key);
    }

    public static void batchInsertExceLog(IntellExceOperInfo exceOperInfo, Date execstartdate, Object[] billIds, String status, String msg, String traceId) {
        // Empty or null id arrays, and operations whose metadata type is delete, write nothing and
        // only log an info message.
        if (billIds == null || billIds.length == 0 || isDeleteOpe(exceOperInfo)) {
            logger.info("智能核算后台事务日志，插入日志数据为空");
        } else {
            // Decides which field supplies the source bill number: numberType 1 reads billno, 2
            // reads number, and 0 stores none.
            MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());
            String numberProp = null;
            int numberType = 0;
            // ai_buildreport 单据不使用 billno 作为编号字段
            if (containsProperty(type, "billno") && !type.getName().equalsIgnoreCase("ai_buildreport")) {
                numberProp = "billno";
                numberType = 1;
            } else if (containsProperty(type, "number")) {
                numberProp = "number";
                numberType = 2;
            }

            // The select list always has id and adds the main org and number fields only when they
            // exist. Example: an entity with main org "org" and field billno gives
            // "id,org,billno".
            StringBuilder sel = new StringBuilder("id");
            if (Objects.nonNull(type.getMainOrg())) {
                sel.append(",").append(type.getMainOrg());
            }
            if (Objects.nonNull(numberProp)) {
                sel.append(",").append(numberProp);
            }
            //保存事务日志
            try (TXHandle h = TX.requiresNew()) {
                try {
                    // Only bills that the query still finds get a log row, so ids with no matching
                    // bill are dropped without notice.
                    DynamicObjectCollection coll = QueryServiceHelper.query(exceOperInfo.getBussiness(), sel.toString(), new QFilter("id", "in", billIds).toArray());
                    DynamicObject[] exeLogArray = new DynamicObject[coll.size()];
                    for (int i = 0; i < coll.size(); i++) {
                        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("gl_intellexecdetaillog");
                        // Every row gets the same status and message, and all rows are linked to
                        // the operation summary id from exceOperInfo.
                        createExeLog(exceOperInfo, execstartdate, logObj, coll.get(i), status, exceOperInfo.getOperLogId(), numberType, msg, type.getMainOrg(), traceId);
                        exeLogArray[i] = logObj;
                    }
                    // When no bill is found the method returns inside the try, so the new
                    // transaction closes without a rollback mark and nothing is saved.
                    if (exeLogArray.length == 0) {
                        return;
                    }
                    //插入执行日志
                    SaveServiceHelper.save(exeLogArray);
                } catch (Exception e) {
                    // The error is logged, and then the rollback is marked and the exception
                    // rethrown, so the caller still sees the failure.
                    h.markRollback();
                    logger.error("智能核算后台事务日志，执行成功的单据，插入日志数据发生报错:" + e);
                    throw e;
                }
            }
        }
    }

    public static void batchInsertExceLog(IntellExceOperInfo exceOperInfo, Date execstartdate, Object[] srcBillIds, String status, Map<Object, String> pkErrorMap, String traceId) {
        // Unlike the other overload there is no delete-operation check here, and billno is used
        // for any entity that has it, ai_buildreport included.
        if (srcBillIds == null || srcBillIds.length <= 0) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());
        String numberProp = null;
        int numberType = 0;
        if (containsProperty(type, "billno")) {
            numberProp = "billno";
            numberType = 1;
        } else if (containsProperty(type, "number")) {
            numberProp = "number";
            numberType = 2;
        }

        StringBuilder sel = new StringBuilder("id");
        if (Objects.nonNull(type.getMainOrg())) {
            sel.append(",").append(type.getMainOrg());
        }
        if (Objects.nonNull(numberProp)) {
            sel.append(",").append(numberProp);
        }
        //保存事务日志
        try (TXHandle h = TX.requiresNew()) {
            try {
                // The ids are looked up again so that the main org and the bill number can be
                // copied into each detail row.
                DynamicObjectCollection coll = QueryServiceHelper.query(exceOperInfo.getBussiness(), sel.toString(), new QFilter("id", "in", srcBillIds).toArray());
                DynamicObject[] exeLogArray = new DynamicObject[coll.size()];
                for (int i = 0; i < coll.size(); i++) {
                    DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("gl_intellexecdetaillog");
                    // Each message is looked up by the id value the query returns. HashMap uses
                    // equals, so a key of another type, such as a String "101" for a Long 101,
                    // gets no match and the row's message is null.
                    createExeLog(exceOperInfo, execstartdate, logObj, coll.get(i), status, exceOperInfo.getOperLogId(), numberType,
                            pkErrorMap.get(coll.get(i).get("id")), type.getMainOrg(), traceId);

                    exeLogArray[i] = logObj;
                }
                // An empty query result returns without saving, leaving the new transaction
                // unmarked.
                if (exeLogArray.length == 0) {
                    return;
                }
                //插入执行日志
                SaveServiceHelper.save(exeLogArray);
            } catch (Exception e) {
                h.markRollback();
                logger.error("智能核算后台事务日志，执行失败的单据，插入日志数据发生报错:" + e);
                throw e;
            }

        }
    }

    public static void createExeLog(IntellExceOperInfo exceOperInfo, Date execstartdate, DynamicObject logObj, DynamicObject srcbillObj, String status, long operlogId, int numberType, String msg, String mainOrg, String traceId) {
        logObj.set("intelschemaid_id", exceOperInfo.getSchemaId());
        logObj.set("bizapp_id", exceOperInfo.getAppId());
        logObj.set("bussiness", exceOperInfo.getBussiness());
        logObj.set("oper", exceOperInfo.getOper());
        logObj.set("opersumlogid", operlogId);
        logObj.set("creator_id", exceOperInfo.getCreatorId());
        logObj.set("execstatus", status);
        //处理次数
        logObj.set("execnumber", 0);
        // Messages of 500 characters or fewer are stored as they are, without the trace id. Longer
        // ones become "TraceId:" plus the trace id, two spaces, the first 500 characters and
        // "...". An 800-character message therefore keeps only its first 500 characters.
        if (null != msg && msg.length() > 500) {
            //截取500长度
            msg = String.format("TraceId:%s  %s...", traceId, msg.substring(0, 500));
        }
        logObj.set("execdetail", msg);
        // With a null source bill, the org, number and source id fields are all left unset.
        if (srcbillObj != null) {
            if (StringUtils.isNotBlank(mainOrg)) {
                logObj.set("sourceorgid", srcbillObj.get(mainOrg));
            }
            // numberType 0 stores no bill number, which matches the select list built by the
            // callers.
            if (numberType == 1) {
                logObj.set("srcbillnumber", srcbillObj.get("billno"));
            } else if (numberType == 2) {
                logObj.set("srcbillnumber", srcbillObj.get("number"));
            }
            logObj.set("srcbillid", srcbillObj.getLong("id"));
        }
        // One timestamp fills both createtime and lastexectime; a null start date becomes the
        // current time.
        if (execstartdate == null) {
            execstartdate = new Date();
        }
        logObj.set("createtime", execstartdate);
        logObj.set("lastexectime", execstartdate);
    }


    /**
     * 将正在执行的方案汇总日志、操作汇总日志置为执行失败（超时自动退出）
     *
     * @param intelschemaId
     * @param sumLogId
     */
    public static void updateAllProcessingSchemaFail(Long intelschemaId, Long sumLogId) {
        // Wraps the single scheme id in a list and applies the same timeout handling.
        updateAllProcessingSchemaFail(Collections.singletonList(intelschemaId), sumLogId);
    }

    public static void updateAllProcessingSchemaFail(List<Long> intelschemaIds, Long sumLogId) {
        // Every row changed by this call gets the same end time.
        Date nowDate = new Date();
        QFilter schemaIdFilter = new QFilter("intelschemaid", "in", intelschemaIds);
        QFilter execstatusFilter = new QFilter("execstatus", "=", ExecuteStatus.PROCESSING.getStatus());
        QFilter sumLogIdFilter = new QFilter("id", "!=", sumLogId);
        //核算方案管理更新表 执行状态：执行失败 状态描述：超时自动退出
        String errMsg = ResManager.loadKDString("超时自动退出", "IntellAccountingExecPlan_0", "fi-iep-formplugin");
        // 1.方案表更新
        DynamicObjectCollection processingSumLogs = QueryServiceHelper.query("gl_intelschemasumlog"
                , "id,quantity", new QFilter[]{execstatusFilter, schemaIdFilter, sumLogIdFilter});
        // The current run's summary row is excluded through sumLogIdFilter. Each array follows the
        // updateSumLogSql order with a quantity increment of 0, and a row whose status is already
        // '3' keeps it.
        if (processingSumLogs != null) {
            List<Object[]> params = new ArrayList<>(processingSumLogs.size());
            for (DynamicObject row : processingSumLogs) {
                params.add(new Object[]{nowDate, Integer.valueOf(0), ExecuteStatus.FAIL.getStatus(),
                        errMsg, row.getLong("id")});
            }
            updateExecSumLog(params);
        }
        // 2.操作汇总日志表更新
        DynamicObjectCollection processingOperLogs = QueryServiceHelper.query("gl_intellopersumlog"
                , "id,billqty", new QFilter[]{execstatusFilter, schemaIdFilter});
        // The operation query has no sumLogId filter, so every PROCESSING operation summary of
        // these schemes is set to FAIL, including those of the current run.
        if (processingOperLogs != null) {
            List<Object[]> params = new ArrayList<>(processingOperLogs.size());
            for (DynamicObject row : processingOperLogs) {
                long operLogId = row.getLong("id");
                params.add(new Object[]{nowDate, ExecuteStatus.FAIL.getStatus(),
                        errMsg, operLogId});
            }
            updateOperSumLog(params);
        }
    }

    /**
     * Checks the entity's operation list and uses the first entry whose key equals the operation
     * name.
     */
    private static boolean isDeleteOpe(IntellExceOperInfo operInfo) {
        String bussiness = operInfo.getBussiness();
        String operationName = operInfo.getOper();
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(bussiness);
        for (Map<String, Object> each : ops) {
            String operationkey = String.valueOf(each.get("key"));
            String type = String.valueOf(each.get("type"));
            if (Objects.nonNull(operationkey) && operationkey.equals(operationName)) {
                // The result is true only when that entry's type is exactly "delete"; if no key
                // matches, the method returns false.
                return "delete".equals(type);
            }
        }
        return false;
    }

    /**
     * 根据操作结果更新日志
     *
     * @param operLogId    操作汇总日志主键id
     * @param result       操作执行结果
     * @param exceOperInfo 操作信息
     * @param traceId      链路id
     */
    public static void updateExecuteLog(long operLogId, OperationResult result,
                                        IntellExceOperInfo exceOperInfo,
                                        Object[] objIds, String traceId) {
        // One timestamp is used for the detail rows and the end date written by this call.
        Date now = new Date();
        // A null result counts every id as failed: fbillqty is set to objIds.length, success is
        // increased by 0 and fail by objIds.length, and the cache receives the same counts.
        if (result == null) {
            // 操作结果为空时，全部数据按失败插入执行日志
            IntellAccountSchemaExecLogDaoNew.batchInsertExceLog(exceOperInfo, now, objIds, ExecuteStatus.FAIL.getStatus(),
                    ResManager.loadKDString("操作执行异常", "IntellAccountSchemaExecLogDao_8", "bos-ext-fi"), traceId);
            // 更新汇总日志
            IntellAccountSchemaExecLogDao.update2OperSumLog(operLogId, ExecuteStatus.FAIL.getStatus(), now,
                    ResManager.loadKDString("操作执行异常", "IntellAccountSchemaExecLogDao_8", "bos-ext-fi"), objIds.length, 0, objIds.length);
            // 更新进度缓存
            Long schemaIdOnFail = exceOperInfo.getSchemaId();
            if (schemaIdOnFail != null) {
                refreshProgressCache(schemaIdOnFail, 0, objIds.length);
            }
            return;
        }
        // getSuccessPkIds is used without a null check, so the rest of this method relies on the
        // result returning a list.
        List<Object> successPkIds = result.getSuccessPkIds();
        // ===== 失败数据处理逻辑（只要有失败的数据，就会进入操作失败的执行日志）=====
        Map<Object, String> errorMap = new HashMap<>();
        // 使用 getAllErrorOrValidateInfo() 获取所有错误和验证错误信息
        for (IOperateInfo ori : result.getAllErrorOrValidateInfo()) {
            // 先确定使用的 key：如果 ori.getPkValue() 不为空，使用它；否则使用 "0" 作为 key
            Object pk = (ori.getPkValue() != null) ? ori.getPkValue() : "0";
            // error 为：错误信息不为空则使用它，否则记为“未知错误”
            String error = (ori.getMessage() != null) ? ori.getMessage() : ResManager.loadKDString("未知错误", "IntellAccountSchemaExecLogDao_9", "bos-ext-fi");
            // Several messages for one key are joined with ";". Example: "A" then "B" for bill 101
            // gives "A;B". Messages without a pk all collect under the "0" key.
            String existing = errorMap.get(pk);
            if (existing != null) {
                errorMap.put(pk, existing + ";" + error);
            } else {
                errorMap.put(pk, error);
            }
        }
        // 既不在成功列表也不在错误列表中的数据，按失败处理并填充默认错误信息
        Set<String> successPkIdStr = successPkIds.stream().map(String::valueOf).collect(Collectors.toSet());
        // Ids are compared by their string form, so a Long 101 in the result matches an input
        // "101" whatever their types are.
        Set<String> errorPkIdStr = errorMap.keySet().stream().map(String::valueOf).collect(Collectors.toSet());
        for (Object objId : objIds) {
            if (objId != null) {
                String objIdStr = String.valueOf(objId);
                if (!successPkIdStr.contains(objIdStr) && !errorPkIdStr.contains(objIdStr)) {
                    // Any input id in neither set is keyed as Long.valueOf of its string, so a
                    // non-numeric id raises a NumberFormatException here. It gets the result's
                    // message, or a default one if that is null.
                    errorMap.put(Long.valueOf(objIdStr), result.getMessage() != null ? result.getMessage() : ResManager.loadKDString("操作执行失败", "IntellAccountSchemaExecLogDao_10", "bos-ext-fi"));
                }
            }
        }


        // 插入失败数据的执行日志（插入操作日志详情记录）
        if (!errorMap.isEmpty()) {
            // The keys in errorMap, and not objIds, decide which bills get failure rows, and each
            // row takes its own message from the map.
            IntellAccountSchemaExecLogDaoNew.batchInsertExceLog(exceOperInfo, now, errorMap.keySet().toArray(),
                    ExecuteStatus.FAIL.getStatus(), errorMap, traceId);
        }

        // ===== 成功数据处理逻辑：删除成功单据的执行日志 =====
        if (!successPkIds.isEmpty()) {
            // Deletes the detail logs of the succeeded bills for this operation, so failure
            // entries from earlier runs of that operation are removed as well.
            IntellAccountSchemaExecLogDaoNew.deleteExecLog(new QFilter[]{new QFilter("srcbillid", "in", successPkIds.toArray()),
                    new QFilter("bussiness", "=", exceOperInfo.getBussiness()), new QFilter("oper", "=", exceOperInfo.getOper())});
        }

        // 更新操作汇总日志
        IntellAccountSchemaExecLogDao.update2OperSumLogHistory(operLogId, successPkIds.size());

        // 刷新进度缓存（用于实时上报成功/失败数）
        Long schemaId = exceOperInfo.getSchemaId();
        if (schemaId != null) {
            // Failures are counted as input ids minus successes. Example: 10 ids with 7 succeeded
            // gives 7 and 3, however many error entries the result held.
            int failIncrement = objIds.length - successPkIds.size();
            refreshProgressCache(schemaId, successPkIds.size(), failIncrement);
        }
    }

    /**
     * 刷新方案执行进度缓存
     * 用于实时上报执行状态
     */
    public static void refreshProgressCache(long schemaId, int successIncrement, int failIncrement) {
        // Zero and negative scheme ids return before the lock is taken.
        if (schemaId <= 0) {
            return;
        }
        synchronized (PROGRESS_CACHE_LOCK) {
            IntellSchemeExecInfo schemeInfo = IntellSchemeExecInfo.getInstance(schemaId);
            // When no cached run info, or no operation info, exists for the scheme, nothing is
            // written.
            if (schemeInfo == null || schemeInfo.getExceOperInfo() == null) {
                return;
            }
            IntellExceOperInfo exceOperInfo = schemeInfo.getExceOperInfo();
            try {
                // 更新本次运行的成功/失败数
                exceOperInfo.setOperRTSC(successIncrement);
                exceOperInfo.setOperRTFC(failIncrement);
                // 写入缓存
                IntellSchemeExecInfo.execInfoWriteCache(schemeInfo);
            } catch (Exception e) {
                // A failed cache write is only logged at warn level and is not rethrown, so the
                // log updates already made by the caller stay in place.
                logger.warn("刷新方案进度缓存失败: schemaId={}, successIncrement={}, failIncrement={}",
                        schemaId, successIncrement, failIncrement, e);
            }
        }
    }
}
