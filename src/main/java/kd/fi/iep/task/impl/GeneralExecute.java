/*
 * Runs a scheme's configured operation over the queried bills by splitting their ids into chunks
 * and running the chunks concurrently on a shared fixed pool of 5 threads. doExecute queries ids
 * and group-by fields, and for AUTO runs it drops the ids listed by
 * AbstractExecute.removeFailBillId. It then cuts each group into chunks of at most 1000 ids and
 * submits them while throttling on syncObj through processThreadCount. Each task runs
 * exeOperation, which slices its chunk by getBatchSize and calls startExecOperation. Statuses are
 * merged with STOP winning over FAIL over FINISH, at both the chunk and the run level.
 */
package kd.fi.iep.task.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.splittingread.RWContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.info.IntellExceBizMetricsRecord;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.task.AbstractExecute;
import kd.fi.iep.task.IntellExceBizMetricsHelper;
import kd.fi.iep.task.IntellExecuteContext;
import kd.fi.iep.util.IntellExecuteUtil;

/**
 * <p>
 * 通用的操作方式，按批次分发到线程池并发执行此方案
 *</p>
 *
 */
public class GeneralExecute extends AbstractExecute {
    /**
     * Count of submitted but unfinished tasks at which the dispatch loop waits; tasks wake it
     * again once the count falls to half of this.
     */
    private static final int THREAD_TOTAL = 20;
    /**
     * Maximum ids per chunk submitted to the pool; each chunk becomes one OperationTask.
     */
    private static final int THREAD_DATA_LIMIT = 1000;
    private static final int THREAD_DATA_LIMIT_TOTAL = 10000;

    /**
     * 主线程与子线程之间的同步锁；processThreadCount为处理的线程数
     */
    private final Object syncObj = new Object();
    /**
     * Raised by the main thread before each submit and lowered by each task when it ends, through
     * the synchronized methods on this object rather than syncObj, so it counts queued as well as
     * running tasks.
     */
    private int processThreadCount = 0;

    /**
     * 线程池
     */
    private static final ThreadPool threadPoolIntellPlan = ThreadPools
            .newFixedThreadPool("fi/iep/intellAccountingExecPlan", 5);

    /**
     * Passed to AbstractExecute.removeFailBillId and set by batchRemoveFailBillId; when no ids
     * remain it selects which message is written to the exec details.
     */
    private AtomicBoolean isExistFailBill = new AtomicBoolean(false);

    public GeneralExecute(IntellExecuteContext ctx) {
        super(ctx);
    }

    /**
     * Every exception, including those from the tasks through Future.get, ends in the outer catch
     * and is only logged, so callers never see a failure thrown.
     */
    @Override
    public void doExecute() {
        try {
            IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
            Long intelschemaId = exceOperInfo.getSchemaId();
            Date execstartdate = ctx.getExecstartdate();

            logger.info(intelschemaId + "开始获取目标数据...");
            List<QFilter> dataFilter = getExceDataCollectionFilter();
            logger.info( "过滤条件:" + dataFilter);

            String[] groupbys = getGroupbys();
            // Puts "id" first and removes duplicates, e.g. group-bys {"org","id"} give "id,org".
            String selectFields = Stream.concat(Stream.of("id"), Arrays.stream(groupbys)).distinct().collect(Collectors.joining(","));
            DataSet endData = null;

            Set<Long> removeFailBillIds = new HashSet<>(16);
            // Only AUTO runs exclude bills that have failure records; other run types process
            // every matching bill.
            if (ExecuteType.AUTO == exceOperInfo.getExecuteType()){
                DataSet removeFailBillId = AbstractExecute.removeFailBillId(exceOperInfo, isExistFailBill);
                removeFailBillId.forEach( x -> removeFailBillIds.add(x.getLong("srcbillid")));
                logger.info(" remove fail billid size {}", removeFailBillIds.size());
            }

            IntellExceBizMetricsRecord record = new IntellExceBizMetricsRecord();
            record.recordStartTime();
            // The query runs while the RWContext is open; results are de-duplicated over the
            // selected fields and ordered by id.
            try (RWContext context = DB.rw().create("kd.fi.iep.intellSchema")) {
                endData = QueryServiceHelper.queryDataSet("fi.iep.IntellAccountingExecPlan.getExceDataCollection",
                        exceOperInfo.getBussiness(), selectFields,
                        dataFilter.toArray(new QFilter[] {}), "id")
                    .distinct();
            }
            if (!removeFailBillIds.isEmpty()){
                // Removes rows whose id was collected above, so those bills are not submitted
                // again.
                endData = endData.filter(new FilterFunction() {
                    private static final long serialVersionUID = -1593549109335713680L;
                    @Override
                    public boolean test(Row t) {
                        return !removeFailBillIds.contains(t.getLong("id"));
                    }
                });
            }
            List<List<Long>> idLists = new ArrayList<>(16);
            // splitByGroup yields one DataSet per group-by combination, so a chunk never mixes
            // groups. A group of 2500 ids gives ceil(2.5) = 3 chunks: [0,1000), [1000,2000) and
            // [2000,2500); the chunks are subList views of idList.
            for (DataSet idData : endData.splitByGroup(groupbys)) {
                List<Long> idList = new ArrayList<>();
                idData.forEach(x -> idList.add(x.getLong("id")));
                int size = idList.size();
                int batchCount = (int)Math.ceil(size * 1.0 / THREAD_DATA_LIMIT);
                for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
                    List<Long> curBatch;
                    if (THREAD_DATA_LIMIT * (batchIndex + 1 ) < size){
                        curBatch = idList.subList(THREAD_DATA_LIMIT * batchIndex, THREAD_DATA_LIMIT * (batchIndex + 1));
                    }else {
                        curBatch = idList.subList(THREAD_DATA_LIMIT * batchIndex, size);
                    }
                    //同一维度数据集中处理，将会处于同一批次中
                    idLists.add(curBatch);
                }
            }
            // Total ids after filtering; it is recorded in the metrics and appended to the scheme
            // exec info before any work starts.
            int count = idLists.stream().mapToInt(List::size).sum();
            record.calQueryTime();
            record.setIdcount(String.valueOf(count));
            record.setNumber(exceOperInfo.getSchemaNumber());
            record.setEntity(exceOperInfo.getBussiness());
            IntellExceBizMetricsHelper.bizMetrics(execstartdate, record.getLabels());
            IntellSchemeExecInfo execInfo = ctx.getSchemeExecInfo();
            execInfo.appendRecordTC(count);

            try (TraceSpan span = Tracer.create("IntellAccountingExecPlan_main:" + intelschemaId, "IntellSchemeExec")){
                span.addTag("intelschemaId", intelschemaId + "");
                logger.info(intelschemaId + "目标数据"+count);
                // With nothing to process, no task is submitted and no execute status is set; only
                // the exec details message is written.
                if (count == 0) {
                    logger.info("智能核算主线程退出--批处理数据:" + 0 );
                    if (isExistFailBill.get()){
                        String msg = ResManager.loadKDString("获取到数据已有智能方案执行失败记录，请在失败详情点击【重新执行】以重新执行这批数据",
                            "IepResManage_1", "bos-ext-fi", new Object[0]);
                        exceOperInfo.setExecDetails(msg);
                        return;
                    }
                    String bussinessName = FormDesignDao.getFormName(exceOperInfo.getBussiness());
                    String msg = String.format(
                        ResManager.loadKDString("未获取到符合该方案【%1$s%2$s】操作的前置条件的数据。", "VoucherBatchBuildExecService_1",
                            "bos-ext-fi", new Object[] {}),
                        bussinessName, exceOperInfo.getOperName());
                    exceOperInfo.setExecDetails(msg);
                    return;
                }

                List<Future<ExecuteStatus>> futures = new ArrayList<>();
                // 进行中的线程数达到20时主线程等待，子线程数降到10时调用notifyAll()唤醒主线程继续分发数据
                synchronized (syncObj) {
                    for (List<Long> curBatch : idLists) {
                        if(processThreadCount >= THREAD_TOTAL) {
                            logger.info("智能核算主线程等待");
                            syncObj.wait();
                        }
                        logger.info("1000一批智能核算主线程开始分发子线程");
                        threadCountAdd();
                        Future<ExecuteStatus> future = mutiThreadExecOperation(intelschemaId, count, execstartdate,
                            exceOperInfo, this, curBatch, getBatchSize(exceOperInfo), syncObj);
                        futures.add(future);
                        // A stop request halts dispatch after the current submit; chunks already
                        // submitted are still awaited below.
                        if(IntellExecuteUtil.isStopExcute(ctx.getSchemeExecInfo())) {
                            break;
                        }
                    }
                }

                Set<ExecuteStatus> operStatusSet = new HashSet<ExecuteStatus>(3);
                // get() blocks until each submitted task returns, so the merged status covers
                // every submitted chunk.
                for (Future<ExecuteStatus> result : futures) {
                    operStatusSet.add(result.get());
                }
                ExecuteStatus operstatus = ExecuteStatus.FINISH;
                if (operStatusSet.contains(ExecuteStatus.STOP))
                    operstatus = ExecuteStatus.STOP;
                else if (operStatusSet.contains(ExecuteStatus.FAIL)) {
                    operstatus = ExecuteStatus.FAIL;
                }
                ctx.getSchemeExecInfo().getExceOperInfo().setExecuteStatus(operstatus);
                logger.info("智能核算主线程运行完成");
            }catch (Exception e){
                throw new Exception(e);
            }finally {
                // Runs on both early returns, so the DataSet is always closed once the query has
                // succeeded.
                endData.close();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Reads endData to the end and returns every id. For AUTO context types, ids are also buffered
     * and handed to the removeFailBillId overload every 2000 ids and at the last row, e.g. 4500
     * ids flush at 2000, 4000 and 4500. A stop request after a flush returns only the ids read so
     * far.
     */
    private Set<Long> batchRemoveFailBillId(IntellExceOperInfo exceOperInfo, DataSet endData) {
        Set<Long> idSet = new HashSet<>(16);
        Set<Long> billIds = new HashSet<>(16);
        while(endData.hasNext()){
            Row next = endData.next();
            Long id = next.getLong("id");
            idSet.add(id);
            if (ExecuteType.AUTO == ctx.getType()){
                billIds.add(id);
                if (billIds.size() % 2000 == 0 || !endData.hasNext()){
                    boolean isExist = removeFailBillId(idSet, billIds, exceOperInfo.getBussiness(), exceOperInfo);
                    // The flag only moves from false to true, so one batch with failures keeps it
                    // set for the rest of the read.
                    if (!isExistFailBill.get()){
                        isExistFailBill.compareAndSet(false, isExist);
                    }
                    logger.info(" remove fail billid size {}", billIds.size());
                    billIds.clear();
                    if(IntellExecuteUtil.isStopExcute(ctx.getSchemeExecInfo())) {
                        return idSet;
                    }
                }
            }

            if (!endData.hasNext()) {
                break;
            }
        }
        return idSet;
    }

    @Override
    protected OperationResult invokeOperation(Object[] ids, OperateOption option) {
        IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        return OperationServiceHelper.executeOperate(exceOperInfo.getOper(), exceOperInfo.getBussiness(), ids, option);
    }

    /**
     * 将一批数据提交到线程池执行，子线程结束后减少线程计数并按需唤醒主线程
     */
    private Future<ExecuteStatus> mutiThreadExecOperation(Long intelschemaId, int count, Date execstartdate,
        IntellExceOperInfo exceOperInfo, GeneralExecute executor, List<Long> batchIds,
        int batchSize, Object syncObj) {
        // Holds the arguments for one chunk; call() returns FAIL instead of throwing, and in every
        // case lowers the count and may wake the dispatcher.
        class OperationTask implements Callable {
            private Long intelschemaId;
            private int count;
            private Date execstartdate;
            private IntellExceOperInfo exceOperInfo;
            private List<Long> batchIds;
            private int batchSize;
            private GeneralExecute executor;
            private final Object syncObj;

            public OperationTask(Long intelschemaId, int count, Date execstartdate,
                IntellExceOperInfo exceOperInfo, List<Long> batchIds, int batchSize,
                GeneralExecute executor, Object syncObj) {
                this.intelschemaId = intelschemaId;
                this.count = count;
                this.execstartdate = execstartdate;
                this.exceOperInfo = exceOperInfo;
                this.batchIds = batchIds;
                this.batchSize = batchSize;
                this.executor = executor;
                this.syncObj = syncObj;
            }

            @Override
            public ExecuteStatus call() {
                ExecuteStatus executeStatus = ExecuteStatus.FINISH;
                try {
                    try (TraceSpan span = Tracer.create("IntellAccountingExecPlan_subthread:" + intelschemaId, "IntellSchemeExec")){
                        span.addTag("intelschemaId", intelschemaId +"");
                        // Pool threads carry their own request context, so the run's trace id is
                        // copied in for the logs of this chunk.
                        RequestContext.get().setTraceId(ctx.getTraceId());
                        logger.info("智能核算进入单个线程调度:{};traceId:{}", intelschemaId, ctx.getTraceId());
                        long startTime = System.currentTimeMillis();
                        executeStatus =
                            exeOperation(batchIds, intelschemaId, count, execstartdate, exceOperInfo, batchSize);
                        logger.info("智能核算进行的线程数:{}", executor.processThreadCount);
                        logger.info("智能核算完成单个线程调度: {};耗时:{}ms", intelschemaId, (System.currentTimeMillis() - startTime));
                    }
                } catch (Exception e) {
                    // Errors are logged and the batch reports FAIL.
                    logger.error("智能核算单个线程发生报错:" + e);
                    executeStatus = ExecuteStatus.FAIL;
                } finally {
                    // Runs even when the chunk failed, otherwise the dispatcher could wait for a
                    // task that has already ended.
                    executor.threadCountSub();
                    // Wakes the main thread whenever the count is at or below 10 (20 / 2).
                    if (executor.processThreadCount <= THREAD_TOTAL / 2) {
                        // notifyAll needs the monitor. The dispatcher holds it except while
                        // waiting, so this blocks until the dispatcher waits or leaves the loop.
                        synchronized (syncObj) {
                            logger.info("智能核算主线程唤醒");
                            syncObj.notifyAll();
                        }
                    }
                }
                return executeStatus;
            }
        }
        OperationTask task = new OperationTask(intelschemaId, count, execstartdate, exceOperInfo, batchIds,
            batchSize, executor, syncObj);
        // With 5 pool threads, at most 5 chunks run at once and the rest queue; queued tasks still
        // count toward the limit of 20.
        return threadPoolIntellPlan.submit(task);
    }

    public synchronized void threadCountAdd() {
        processThreadCount++;
    }

    public synchronized void threadCountSub() {
        processThreadCount--;
    }


    /**
     * Slices one chunk by batchSize and calls startExecOperation per slice, sharing one error
     * buffer. For 450 ids and a batch size of 200 it calls with 200, 200 and 50 ids. An empty
     * chunk returns FINISH. A batch size of 0 or less never matches, so the whole chunk goes in
     * one call at the last id.
     */
    protected ExecuteStatus exeOperation(List<Long> operAllData, long intelschemaId, int count, Date execstartdate,
                                         IntellExceOperInfo exceOperInfo, int batchSize) {
        ExecuteStatus operstatus = ExecuteStatus.FINISH;
        StringBuffer errorMessage = new StringBuffer();

        List<Long> processObj = null;
        Set<ExecuteStatus> operStatusSet = new HashSet<ExecuteStatus>(3);
        for (int i = 0; i < operAllData.size(); i++) {
            // Starts a new list after each flush, so each startExecOperation call gets its own
            // list.
            processObj = Optional.ofNullable(processObj).orElseGet(ArrayList::new);
            processObj.add(operAllData.get(i));
            if (processObj.size() == batchSize || i == operAllData.size() - 1) {
                operstatus = startExecOperation(intelschemaId, count, execstartdate, exceOperInfo, errorMessage, processObj);
                processObj = null;
                operStatusSet.add(operstatus);
            }
        }
        // Same precedence as the run level: STOP, then FAIL, else the status of the last slice.
        if (operStatusSet.contains(ExecuteStatus.STOP))
            operstatus = ExecuteStatus.STOP;
        else if (operStatusSet.contains(ExecuteStatus.FAIL)) {
            operstatus = ExecuteStatus.FAIL;
        }
        return operstatus;
    }

    private int getBatchSize(IntellExceOperInfo exceOperInfo) {
        // Single-record schemes run the operation on one id at a time.
        if (exceOperInfo.isSingle()) {
            return 1;
        } else {
            return exceOperInfo.getEachbatchsize();
        }
    }

}
