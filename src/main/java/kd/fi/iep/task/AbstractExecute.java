/*
 * Runs one business operation of an intelligent accounting scheme over bill ids and records the
 * outcome. execute fixes the order: a start log resolves the operation and form names and inserts
 * an operation summary row, the subclass's doExecute does the work, and an end log writes a
 * completion row and the final status. startExecOperation passes ids to the subclass's
 * invokeOperation, sorts the result into per-bill failure detail logs, and adds success and
 * failure counts to the cached scheme execution info shared through the context. Two static
 * removeFailBillId variants use the operation's retry strategy to decide which previously failed
 * bills are not yet due for another run.
 */
package kd.fi.iep.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.splittingread.RWContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDao;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDaoNew;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.enums.FailRetryStrategy;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellOperSumLog;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.util.DateUtil;
import kd.fi.iep.util.IntellExecuteUtil;
import kd.fi.iep.util.LogORMHelper;
import kd.fi.iep.util.ThrowableHelper;

/**
 * execOperEndLog updates the summary row whose id execOperStarLog stores on the operation info, so
 * the start log must run first, as execute arranges. Each logging step also rewrites the cached
 * scheme execution info held by the context.
 */
public abstract class AbstractExecute implements IExceutor, IExecuteLog {

    protected static final Log logger = LogFactory.getLog(AbstractExecute.class.getName());
    protected IntellExecuteContext ctx;

    /**
     * Taken from the context at construction and attached to every failure detail log this class
     * inserts.
     */
    protected String traceId;

    /**
     * Ids per detail-log query in the Set variant of removeFailBillId; e.g. 4500 ids give
     * ceil(2.25) = 3 batches of 2000, 2000 and 500.
     */
    protected static final int BATCH_SIZE = 2000;
    /**
     * Maps a bill's execnumber to the hours to wait after its last run, or its creation, before a
     * retry: 0 gives 1, 1 gives 5, 2 gives 12. The strategy caps in removeFailBillId stop counts
     * above 2 before this lookup.
     */
    private static final Map<Integer, Integer> execNumberToHour = new HashMap<Integer, Integer>(3) {
        private static final long serialVersionUID = -1765539830514347862L;
        {
            put(0, 1);
            put(1, 5);
            put(2, 12);
        }
    };

    public AbstractExecute(IntellExecuteContext ctx) {
        this.ctx = ctx;
        this.traceId = ctx.getTraceId();
    }

    @Override
    public void execute() {
        // There is no try/finally, so an exception from doExecute skips execOperEndLog and the
        // completion row and final status are not written.
        execOperStarLog();
        doExecute();
        execOperEndLog();
    }

    protected abstract void doExecute();

    @Override
    public void execOperStarLog() {
        IntellSchemeExecInfo schemeExecInfo = ctx.getSchemeExecInfo();
        // The in-progress flag, the resolved names and the summary log id all reach the cache
        // through the single write at the end of this method.
        schemeExecInfo.setProgress(true);
        IntellExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();
        // 获取新的操作名称
        String operName = FormDesignDao.getOperationNameWithVoucher(exceOperInfo.getBussiness(), exceOperInfo.getOper());
        exceOperInfo.setOperName(operName);
        String bussinessName = FormDesignDao.getFormName(exceOperInfo.getBussiness());
        exceOperInfo.setBussinessName(bussinessName);
        // 插入操作记录
        long operSumLogId = IntellAccountSchemaExecLogDao.insertOperSumLog(exceOperInfo.getSchemaId(), ctx.getSumLogId(),
                ctx.getExecstartdate(), exceOperInfo, 0, "");
        // The id returned by the insert is kept on the operation info; execOperEndLog updates this
        // row, and the DataSet variant of removeFailBillId leaves out detail logs that carry it.
        exceOperInfo.setOperLogId(operSumLogId);
        IntellSchemeExecInfo.execInfoWriteCache(schemeExecInfo);
    }

    @Override
    public void execOperEndLog() {
        IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        IntellSchemeExecInfo schemeExecInfo = ctx.getSchemeExecInfo();
        schemeExecInfo.setOperTCC();// 更新缓存
        IntellSchemeExecInfo.execInfoWriteCache(schemeExecInfo);
        // 更新操作完成数量
        String sql = "insert into t_iep_todaycompentry (fentryid,fid,fintelschemaid,fbusiness,fbusinessname,fopernumber,fopername,fexeccount,fexeccomptime) values (?,?,?,?,?,?,?,?,?);";
        // Values follow the column order of the insert: a generated entry id, the scheme id twice
        // (fid and fintelschemaid), form key and name, operation key and name, getOperRTC as
        // fexeccount, and the current time.
        List<Object> paramsList = new ArrayList<>(3);
        paramsList.add(DB.genLongId("t_iep_todaycompentry"));
        paramsList.add(exceOperInfo.getSchemaId());
        paramsList.add(exceOperInfo.getSchemaId());
        paramsList.add(exceOperInfo.getBussiness());
        paramsList.add(exceOperInfo.getBussinessName());
        paramsList.add(exceOperInfo.getOper());
        paramsList.add(exceOperInfo.getOperName());
        paramsList.add(exceOperInfo.getOperRTC());
        paramsList.add(new Date());
        // Written on the gl route. The summary row and the info then become FINISH when getOperRTC
        // is 0 and otherwise keep the status reached during the run.
        DB.execute(DBRoute.of("gl"), sql, paramsList.toArray());
        // 更新操作执行的状态
        IntellAccountSchemaExecLogDao.update2OperSumLog(exceOperInfo.getOperLogId(), exceOperInfo.getOperRTC() == 0 ? ExecuteStatus.FINISH.getStatus() : exceOperInfo.getExecuteStatus().getStatus(),
                new Date(), exceOperInfo.getExecDetails(), exceOperInfo.getOperRTC(), exceOperInfo.getOperRTSC(), exceOperInfo.getOperRTFC());
        //执行完成 则所有的变更为成功状态
        exceOperInfo.setExecuteStatus(exceOperInfo.getOperRTC() == 0 ? ExecuteStatus.FINISH : exceOperInfo.getExecuteStatus());
        // The snapshot is taken after the status is set, so it carries the final status.
        schemeExecInfo.addOperSumLog(new IntellOperSumLog(exceOperInfo));
    }

    /**
     * 采集要执行的数据的过滤条件列表
     */
    protected List<QFilter> getExceDataCollectionFilter() {
        IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());

        List<QFilter> dataFilter = new ArrayList<>(16);
        QFilter datafilter = exceOperInfo.getDatafilter();
        if (datafilter != null) {
            dataFilter.add(datafilter);
        }

        // The org filter is added only when the form has a main org field and the context's target
        // list is not empty, so an empty target list means no org restriction rather than no data.
        String mainOrgField = type.getMainOrg();
        if (StringUtils.isNotEmpty(mainOrgField)
                && !ctx.getTargetInfoList().isEmpty()) {
            dataFilter.add(new QFilter(mainOrgField, "in", ctx.getTargetInfoList()));
        }
        return dataFilter;
    }

    /**
     * 执行操作方法 业务方案按单跑则直接忽略批量
     *
     * @param intelschemaId 业务方案id
     * @param execstartdate 开始时间
     */
    public ExecuteStatus startExecOperation(long intelschemaId, int count, Date execstartdate, IntellExceOperInfo exceOperInfo, StringBuffer errorMessage,
                                            List<Long> processObj) {
        try {
            ExecuteStatus batchOperstatus = ExecuteStatus.FINISH;
            // In single mode each id gets its own call. A FAIL makes the overall result FAIL but
            // the loop goes on, while STOP ends it at once; e.g. results FINISH, FAIL, FINISH
            // return FAIL, and FAIL then STOP returns STOP.
            if (exceOperInfo.isSingle()) {
                for (java.lang.Long billId : processObj) {
                    ExecuteStatus curOperstatus = exceOperAndExceLog(intelschemaId, execstartdate, count, new Object[]{billId});
                    if (ExecuteStatus.FAIL == curOperstatus) {
                        batchOperstatus = ExecuteStatus.FAIL;
                    }
                    if (ExecuteStatus.STOP == curOperstatus) {
                        batchOperstatus = ExecuteStatus.STOP;
                        break;
                    }
                }
            } else {
                // Batch mode hands every id to one operation call, so a single stop check and a
                // single result cover the whole list.
                batchOperstatus = exceOperAndExceLog(intelschemaId, execstartdate, count, processObj.toArray());
            }
            return batchOperstatus;
        } catch (Exception e) {
            // Any exception, including the one exceOperAndExceLog rethrows after logging the batch
            // as failed, is appended to errorMessage and returned as FAIL instead of propagating.
            errorMessage.append(ThrowableHelper.toString(e)).append(';');
            logger.error("intelschemaId:" + intelschemaId + "执行单据操作发生错误:", e);
            return ExecuteStatus.FAIL;
        }
    }

    /**
     * Calls invokeOperation on one batch, then classifies each input id, updates the detail logs
     * and the counters, and returns FAIL if any id failed. New detail logs get execstartdate only
     * when count is 0, and null otherwise.
     */
    private ExecuteStatus exceOperAndExceLog(Long intelschemaId, Date execstartdate, int count, Object[] objs) {
        IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        //执行时根据缓存方案的状态，如果执行状态为停止，那么停止执行方案
        if (IntellExecuteUtil.isStopExcute(ctx.getSchemeExecInfo())) {
            // A stopped batch writes no log and changes no counter.
            return ExecuteStatus.STOP;
        }

        OperationResult rtn = null;
        try {
            // 进行常规方案的单据操作调用
            OperateOption option = OperateOption.create();
            option.setVariableValue("gl_intellexecschema", intelschemaId.toString());
            option.setVariableValue("taskid", ctx.getTaskId());
            // 如果有参数，传递成变量
            JSONObject params = exceOperInfo.getParams();
            if (params != null) {
                // Each configured parameter becomes an option variable holding its value as text,
                // with null as empty text. These are set after gl_intellexecschema and taskid, so
                // a parameter with one of those names replaces it.
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    option.setVariableValue(key, value == null ? "" : value.toString());
                }
            }
            logger.info(String.format("进行单据操作调用，intelschemaId：%d bill:%s  oper:%s curbatch:%s", intelschemaId, exceOperInfo.getBussiness(), exceOperInfo.getOper(), objs.length));

            long startTime = System.currentTimeMillis();    //获取开始时间
            // Only the operation call is timed, and the elapsed milliseconds are logged with the
            // scheme id.
            rtn = invokeOperation(objs, option);
            long endTime = System.currentTimeMillis();    //获取结束时间
            Long elapsedMs = endTime - startTime;
            logger.info(String.format("单据操作调用耗时：%dms，intelschemaId：%d", elapsedMs, intelschemaId));
        } catch (Exception e) {
            logger.error("智能核算单据操作调用报错：" + ThrowableHelper.toString(e));
            // On an invocation error every id in the batch is logged as failed and counted as
            // failed. The exception is then rethrown to the caller.
            IntellAccountSchemaExecLogDaoNew.batchInsertExceLog(exceOperInfo, count == 0 ? execstartdate : null, objs,
                    ExecuteStatus.FAIL.getStatus(), e.getMessage(), traceId);
            //执行失败数量更新
            batchUpdateCache(0, objs.length, objs.length);
            throw e;
        }


        Map<Object, String> errorMap = new HashMap<>();
        // Collects every error or validation info into a pk-to-message map: messages for the same
        // pk are joined with ';', and infos without a pk go under the string "0".
        billPKErrorMapping(errorMap, rtn.getAllErrorOrValidateInfo());
        if (!errorMap.isEmpty()) {
            logger.info("智能方案调用明细记录日志处理: intelschemaId：{}，errorMap：{}", intelschemaId, errorMap);
        }
        //errorObjs 是执行失败的id
        List<Object> successPkIds = rtn.getSuccessPkIds();

        List<Object> errorObjs = new ArrayList<>(errorMap.size());
        //成功处理数据更新
        Set<String> successPkIdStr = successPkIds.stream().map(String::valueOf).collect(Collectors.toSet());   //获取执行成功的id
        Set<String> errorObjsStr = errorObjs.stream().map(String::valueOf).collect(Collectors.toSet());   //获取执行失败的id
        // An input id counts as failed when the success list does not hold it, comparing ids as
        // text; null ids are skipped. E.g. ids 10, 11 and 12 with successes [10] give failed ids
        // [11, 12] and a FAIL result.
        for (Object objId : objs) {
            if (Objects.nonNull(objId)) {    //逐条判断
                String objIdStr = String.valueOf(objId);
                if (!successPkIdStr.contains(objIdStr) && !errorObjsStr.contains(objIdStr)) {
                    errorObjs.add(objId);   //如果执行前的集合，在执行成功的集合中没有，并且在执行失败的集合中也没有，那么放入到异常集合里面
                    // A message already mapped to the id object is kept. Otherwise the result's
                    // overall message is stored under the id as a Long, so id 12 above gets
                    // rtn.getMessage().
                    String errorMsg = errorMap.get(objId);
                    if (StringUtils.isNull(errorMsg)) {
                        errorMap.put(Long.valueOf(objId.toString()), rtn.getMessage());
                    }
                }
            }
        }
        //执行成功、失败数量
        int successPkIdSize = successPkIds.size();
        int failPkIdSize = errorObjs.size(); // 当前批次失败数量
        int failPkIdSizeSum = 0; // 累计失败数量 = 本次失败数量 - 成功、忽略

        if (!errorObjs.isEmpty()) {
            //筛选出已有异常明细的ID

            Set<Object> failSrcBillIds = new HashSet<>(exceOperInfo.getFailSrcBillIds());

            // Keeps, in a copy of the run's shared set, only previously failed ids that failed
            // again. These get execnumber incremented and lastexectime refreshed instead of a new
            // log. The query reads at most 100 log rows per id.
            failSrcBillIds.retainAll(errorObjs);
            if (failSrcBillIds.size() > 0) {
                DynamicObjectCollection failSrcBillInfos = IntellAccountSchemaExecLogDaoNew.queryExceLog("id,execnumber,lastexectime",
                        new QFilter[]{
                                new QFilter("srcbillid", "in", failSrcBillIds), new QFilter("bussiness", "=", exceOperInfo.getBussiness()),
                                new QFilter("oper", "=", exceOperInfo.getOper())}, failSrcBillIds.size() * 100, 0);

                for (DynamicObject failSrcBillInfo : failSrcBillInfos) {
                    // Every matching log row is bumped, so a bill with several rows for this form
                    // and operation has each one counted up.
                    failSrcBillInfo.set("execnumber", failSrcBillInfo.getInt("execnumber") + 1);
                    failSrcBillInfo.set("lastexectime", new Date());
                }
                IntellAccountSchemaExecLogDaoNew.updateExceLog(failSrcBillInfos);
            }

            // Ids that already had logs are removed here, so only first-time failures get new rows
            // and add to failPkIdSizeSum, while failPkIdSize still counts all of them.
            errorObjs.removeAll(failSrcBillIds);
            IntellAccountSchemaExecLogDaoNew.batchInsertExceLog(exceOperInfo, count == 0 ? execstartdate : null, errorObjs.toArray(new Object[0]),
                    ExecuteStatus.FAIL.getStatus(), errorMap, traceId);
            failPkIdSizeSum += errorObjs.size();
        }

        // failPkIdSizeSum is the net change in stored failures. For example, 3 newly logged
        // failures and 5 deleted logs of now-successful bills give -2. The delete filter is on
        // srcbillid, bussiness and oper.
        if (successPkIds.size() > 0) {
            // 删除成功的记录
            failPkIdSizeSum -= IntellAccountSchemaExecLogDaoNew.deleteExecLog(new QFilter[]{new QFilter("srcbillid", "in", successPkIds.toArray()),
                    new QFilter("bussiness", "=", exceOperInfo.getBussiness()), new QFilter("oper", "=", exceOperInfo.getOper())});
        }
        //执行结果更新
        batchUpdateCache(successPkIdSize, failPkIdSize, failPkIdSizeSum);
        // An empty batch has no failed ids and so returns FINISH.
        return failPkIdSize == 0 ? ExecuteStatus.FINISH : ExecuteStatus.FAIL;
    }

    /**
     * Synchronized on the executor, so concurrent calls on one instance append counts and write
     * the cache one at a time.
     */
    private synchronized void batchUpdateCache(int successPkIdSize, int failPkIdSize, int failPkIdSizeSum) {
        IntellSchemeExecInfo execInfo = ctx.getSchemeExecInfo();
        execInfo.appendExecRecord(successPkIdSize, failPkIdSize, failPkIdSizeSum);
        batchUpdateCache();
    }

    private void batchUpdateCache(){
        IntellSchemeExecInfo.execInfoWriteCache(ctx.getSchemeExecInfo());
    }

    private void billPKErrorMapping(Map<Object, String> pkErrorMap, List<IOperateInfo> errorInfoList) {
        for (IOperateInfo ori : errorInfoList) {
            // Messages without a pk are stored under the string "0" rather than under a bill id.
            Object pk = Optional.ofNullable(ori.getPkValue()).orElse("0");
            String error = ori.getMessage();
            String value = pkErrorMap.get(pk);
            if (value != null) {
                String newError = value + ";" + error;
                pkErrorMap.put(pk, newError);
            } else {
                pkErrorMap.put(pk, error);
            }
        }
    }

    /**
     * Runs the operation on the given ids with the prepared option. exceOperAndExceLog reads the
     * returned result without a null check, so it must not be null.
     */
    protected abstract OperationResult invokeOperation(Object[] objs, OperateOption option);

    /**
     * 根据不同的正在执行的重试策略进行过滤后再进行单据操作调用
     *
     * @param billIds 单据id列表
     * @param business 单据
     */
    protected static boolean removeFailBillId(Set<Long> awareIds, Set<Long> billIds, String business,IntellExceOperInfo operInfo) {

        // Reads the failure detail logs of billIds for this form and operation and removes from
        // awareIds each bill that is not due for a retry; billIds itself is not changed. Returns
        // true when any log row was found.
        AtomicBoolean isExistFailBill =new AtomicBoolean(false);
        List<Long> filterId = new  ArrayList<>(billIds);
        Set<Object> failSrcbillIds = new HashSet<>(16);

            int batchCount = (int) Math.ceil(filterId.size() * 1.0 / BATCH_SIZE);
            for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
                int fromIndex = batchIndex * BATCH_SIZE;
                int   toIndex = Math.min(BATCH_SIZE * (batchIndex + 1), filterId.size());
                List<Long> curBatch = filterId.subList(fromIndex, toIndex);

                QFilter bussinessFilter = new QFilter("bussiness", "=", business);
                QFilter operFilter = new QFilter("oper", "=", operInfo.getOper());
                QFilter srcbillidFilter = new QFilter("srcbillid", "in", new ArrayList<>(curBatch));
                // Each batch reads at most 100 log rows per id.
                DynamicObjectCollection rsColl = LogORMHelper.query("iep_intellexecdetaillog",
                        "id,srcbillid,execnumber,createtime,lastexectime,opdate,opersumlogid",
                        new QFilter[]{bussinessFilter, operFilter, srcbillidFilter}, curBatch.size()*100, 0);

                for (DynamicObject rs : rsColl) {
                    long fsrcbillid = rs.getLong("srcbillid");
                    failSrcbillIds.add(fsrcbillid);
                    Date date = rs.getDate("lastexectime");
                    //未执行过或早于创建时间时，以创建时间为准
                    if (Objects.isNull(date) || date.compareTo(rs.getDate("createtime")) < 0) {
                        date = rs.getDate("createtime");
                    }

                    // IGNORE drops every bill that has a log. TRYAGAIN keeps a bill only at
                    // execnumber 0, once one hour has passed. TRYAGAINTHREE keeps it up to
                    // execnumber 2 after the mapped wait. Other strategies keep it. E.g.
                    // TRYAGAINTHREE, execnumber 1, last run 10:00: at 14:00 the due time 15:00 is
                    // later, so the bill is removed. One row that is not due is enough to remove a
                    // bill.
                    switch (operInfo.getFailRetryStrategy()) {
                        case IGNORE: {
                            awareIds.remove(fsrcbillid);
                            break;
                        }
                        case TRYAGAIN:
                        case TRYAGAINTHREE: {
                            int fexecnumber = rs.getInt("execnumber");
                            if (operInfo.getFailRetryStrategy() == FailRetryStrategy.TRYAGAIN && fexecnumber >= 1) {//最大1次
                                awareIds.remove(fsrcbillid);
                                break;
                            }
                            if (operInfo.getFailRetryStrategy() == FailRetryStrategy.TRYAGAINTHREE && fexecnumber > 2) {//最大3次
                                awareIds.remove(fsrcbillid);
                                break;
                            }
                            int hour = execNumberToHour.get(fexecnumber);
                            if (new Date().compareTo(DateUtil.addHourByDate(date, hour)) < 0) {
                                awareIds.remove(fsrcbillid);
                                break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Set as soon as any log row is found, whatever the strategy decided for that
                    // bill.
                    if (!isExistFailBill.get()) {
                        isExistFailBill.compareAndSet(false, true);
                    }
                }
                // Called after each batch with the set built up so far, so ids from earlier
                // batches are passed again.
                operInfo.addFilSrcBillId(failSrcbillIds);
            }

        return isExistFailBill.get();
    }

    /**
     * Applies the same retry rules to this scheme's detail logs for the form and operation whose
     * run and operation summary ids differ from the current ones. Returns the bills to skip as a
     * one-column srcbillid DataSet, and sets isExistFailBill when any such log exists.
     */
    protected static DataSet removeFailBillId(IntellExceOperInfo operInfo, AtomicBoolean isExistFailBill) {
            // At most 1,000,000 log rows are read inside a DB.rw() context that try-with-resources
            // closes on return.
            try (RWContext context = DB.rw().create("kd.fi.iep.intellSchema")) {
                QFilter intelschemaidFilter = new QFilter("intelschemaid", "=", operInfo.getSchemaId());
                QFilter schemasumlogidFilter = new QFilter("schemasumlogid", "!=", operInfo.getSumLogId());
                QFilter opersumlogidFilter = new QFilter("opersumlogid", "!=", operInfo.getOperLogId());
                QFilter bussinessFilter = new QFilter("bussiness", "=", operInfo.getBussiness());
                QFilter operFilter = new QFilter("oper", "=", operInfo.getOper());

                DataSet rsColl = LogORMHelper.queryDataSet("iep_intellexecdetaillog",
                        "id,srcbillid,execnumber,createtime,lastexectime,opdate,opersumlogid",
                        new QFilter[]{intelschemaidFilter, schemasumlogidFilter, opersumlogidFilter, bussinessFilter, operFilter}, 1000000, 0);
                Set<Object> failSrcbillIds = new HashSet<>(16);

                Algo algo = Algo.create("kd.fi.iep.task.AbstractExecute");
                Field[] fields = {new Field("srcbillid", DataType.LongType)};
                DataSetBuilder builder = algo.createDataSetBuilder(new RowMeta(fields));

                // A bill is appended once for each of its rows that is not due, so the DataSet can
                // hold the same id more than once.
                while (rsColl.hasNext()) {
                    Row rs = rsColl.next();
                    long fsrcbillid = rs.getLong("srcbillid");
                    failSrcbillIds.add(fsrcbillid);
                    Date date = rs.getDate("lastexectime");
                    //未执行过或早于创建时间时，以创建时间为准
                    if (Objects.isNull(date) || date.compareTo(rs.getDate("createtime")) < 0) {
                        date = rs.getDate("createtime");
                    }
                    switch (operInfo.getFailRetryStrategy()) {
                        case IGNORE: {
                            builder.append(new Object[]{fsrcbillid});
                            break;
                        }
                        case TRYAGAIN:
                        case TRYAGAINTHREE: {
                            int fexecnumber = rs.getInteger("execnumber");
                            if (operInfo.getFailRetryStrategy() == FailRetryStrategy.TRYAGAIN && fexecnumber >= 1) {//最大1次
                                builder.append(new Object[]{fsrcbillid});
                                break;
                            }
                            if (operInfo.getFailRetryStrategy() == FailRetryStrategy.TRYAGAINTHREE && fexecnumber > 2) {//最大3次
                                builder.append(new Object[]{fsrcbillid});
                                break;
                            }
                            int hour = execNumberToHour.get(fexecnumber);
                            if (new Date().compareTo(DateUtil.addHourByDate(date, hour)) < 0) {
                                builder.append(new Object[]{fsrcbillid});
                                break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (!isExistFailBill.get()) {
                        isExistFailBill.compareAndSet(false, true);
                    }
                }
                // Every srcbillid read, skipped or not, is passed to addFilSrcBillId before the
                // DataSet is built.
                operInfo.addFilSrcBillId(failSrcbillIds);
                return builder.build();
            }
    }

    /**
     * Returns the main org field name from the form's entity metadata; getExceDataCollectionFilter
     * treats an empty name as no org field.
     */
    protected String getEntityOrgFieldName() {
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(ctx.getSchemeExecInfo().getExceOperInfo().getBussiness());
        return bizEntityType.getMainOrg();
    }

    /**
     * Keeps the configured group-by names that are fields of the form, in their order and without
     * repeats; names are not trimmed. E.g. "org,bizdate,org,foo" with fields org and bizdate gives
     * [org, bizdate].
     */
    protected String[] getGroupbys() {
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(ctx.getSchemeExecInfo().getExceOperInfo().getBussiness());
        Set<String> fields = bizEntityType.getFields().keySet();
        String groupbys = ctx.getSchemeExecInfo().getExceOperInfo().getGroupbyscoll();
        return Arrays.stream(groupbys.split(",")).filter(fields::contains).distinct().toArray(String[]::new);
    }

    /**
     * 过滤条件优化
     */
    private static QFilter[] filterTransformation(QFilter filter, MainEntityType vmeta) {
        /*
         * 第一步 条件拍平
         * */
        QFilter[] newFilter = filter.recombine();
        /*
         * 第二步 依次遍历，批量处理，将f.e 转换为f1 in 基础数据的主键
         * */
        Map<Integer, QFilter> replaceFilter = new HashMap<>(2);
        // After recombine flattens the filter, each part with no nested filters and a dotted
        // property on a basedata field is replaced by "field in keys" when the basedata query
        // returns fewer than 100000 keys. E.g. customer.number = 'C1' becomes customer in the ids
        // of customers numbered C1.
        for (int i = 0; i < newFilter.length; i++) {
            QFilter m = newFilter[i];
            List<QFilter.QFilterNest> nests = m.getNests(false);
            if (nests.size() == 0) {
                String p = m.getProperty();
                if (p.indexOf('.') != -1) {
                    // 带点的多级属性
                    String[] ps = p.split("\\.");
                    // A first segment that is unknown or not a basedata property leaves the part
                    // unchanged.
                    DynamicProperty dp = vmeta.getProperty(ps[0]);
                    if (dp instanceof BasedataProp) {
                        BasedataProp bp = (BasedataProp) dp;
                        // The copy keeps the operator and value but drops the first path segment,
                        // so customer.group.name queries the basedata for group.name.
                        QFilter baseQ = m.copy();
                        baseQ.setProperty(p.substring(p.indexOf('.') + 1));
                        List<Object> baseIds = QueryServiceHelper.queryPrimaryKeys(bp.getBaseEntityId(), baseQ.toArray(), null, -1);
                        // 少于10万条记录时才替换
                        if (baseIds.size() < 100000) {
                            QFilter newQ = new QFilter(ps[0], "in", baseIds);
                            replaceFilter.put(i, newQ);
                        }
                    }
                }
            }
        }

        // Replacements are applied by index after the scan, so every other part keeps its place
        // and content.
        for (Map.Entry<Integer, QFilter> me : replaceFilter.entrySet()) {
            newFilter[me.getKey()] = me.getValue();
        }

        return newFilter;
    }
}
