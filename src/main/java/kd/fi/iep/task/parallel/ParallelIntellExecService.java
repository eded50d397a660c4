/*
 * Splits a query result into groups keyed by the organization column plus the grouping columns,
 * cuts each group's ids into batches, and adds one INIT sub-task row per batch to a single job
 * object from ParallelJobService. Only after every row is attached is the job saved in one call
 * and its heartbeat written; then one MQ message per saved row is published. The calling thread
 * then blocks, polling until no row is INIT or RUNNING or two hours pass. totalDataCount is
 * instance state added to on every execute call, so reusing one instance sums counts across runs.
 */
package kd.fi.iep.task.parallel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.task.IntellExecuteContext;

public class ParallelIntellExecService {

    private static final Log logger = LogFactory.getLog(ParallelIntellExecService.class);
    /**
     * The publisher in publishMessages is created for this region and queue.
     */
    private static final String MQ_QUEUE = "kd.fi.iep.paralleljob_queue";
    private static final String MQ_REGION = "fi";
    private static final long POLL_TIMEOUT_MS = 2 * 60 * 60 * 1000L; // 2小时
    /**
     * With the two-hour window this allows at most 7,200,000 / 3,000 = 2,400 polls.
     */
    private static final long POLL_INTERVAL_MS = 3000L; // 3秒轮询间隔

    /**
     * ParallelJobService.hasUnfinishedJob filters on the same literal, so changing one side alone
     * stops the check from finding running jobs of this kind.
     */
    private static final String TYPE="intellexecute";

    private final ParallelJobService jobService = new ParallelJobService();
    /** 总数据量 */
    private int totalDataCount;

    /**
     * 通过参数对象执行并行调度，内部解包后委托给重载方法。
     *
     * @param ctx           执行请求上下文（含 traceId、schemeExecInfo 等）
     * @param exceOperInfo  操作信息，含 schemaId、operLogId、sumLogId、params 等
     * @param param         并行执行参数（groupbys、orgField、batchSize、dataSet）
     * @return 并行任务 ID，无数据需要执行时返回 null
     */
    public Long execute(IntellExecuteContext ctx, IntellExceOperInfo exceOperInfo, ParallelExecuteParam param) {
        return execute(ctx, exceOperInfo, param.getDataSet(), param.getGroupbys(),
                param.getOrgField(), param.getBatchSize());
    }

    /**
     * 执行并行调度：按多字段组合分区，每批缓存最多 N 个 ID，创建 bd_paralleljob 日志，发送 MQ 消息，轮询等待收敛。
     *
     * @param ctx            执行请求上下文（含 traceId、schemeExecInfo 等）
     * @param exceOperInfo   操作信息，含 schemaId、operLogId、sumLogId、params 等
     * @param dataSet        待分区执行的查询结果数据集
     * @param groupbys       分组字段列表（多字段组合分区）
     * @param orgField       组织列字段名，与分组字段合并后参与分区
     * @param batchSize      每批 params_tag 中最多缓存的 ID 数量
     * @return 并行任务 ID，无数据需要执行时返回 null
     */
    public Long execute(IntellExecuteContext ctx, IntellExceOperInfo exceOperInfo,
                        DataSet dataSet, String[] groupbys, String orgField, int batchSize) {
        Long businessJobId = exceOperInfo.getSchemaId();
        Long creatorId = exceOperInfo.getCreatorId();
        String traceId = ctx.getTraceId();
        String entity = exceOperInfo.getBussiness();
        String oper = exceOperInfo.getOper();
        // The key joins scheme id, entity and oper with underscores, e.g. 12, "e", "o" gives
        // "12_e_o"; ParallelJobHelper.hasUnfinishedJob rebuilds the same key to detect a job still
        // running.
        String extmsg = ParallelJobHelper.buildExtmsg(businessJobId, entity, oper);

        // 创建主任务日志
        DynamicObject job = jobService.createJob(businessJobId, TYPE, extmsg, traceId, creatorId);

        // Numbering runs across all groups, so entry seq goes 1..n over the whole job rather than
        // restarting per group.
        int seq = 0;
        try {
            // 将组织字段合并到分组字段中（组织字段在前，去重）
            String[] groupbysNew = Stream.concat(Stream.of(orgField), Arrays.stream(groupbys)).distinct().toArray(String[]::new);
            // Each group dataset is closed in its own finally even if id extraction or entry
            // creation throws, and the source dataset is closed after the loop.
            for (DataSet groupData : dataSet.splitByGroup(groupbysNew)) {
                try {
                    List<Long> idList = extractIds(groupData);
                    if (idList.isEmpty()) {
                        continue;
                    }
                    // The count takes every id of a non-empty group before batching, and
                    // waitForCompletion passes it to forceSetOperRTC.
                    this.totalDataCount += idList.size();
                    // For example, 2,500 ids with batchSize 1,000 give batches of 1,000, 1,000 and
                    // 500, stored as three consecutive seq numbers.
                    List<List<Long>> batches = splitByBatchSize(idList, batchSize);
                    for (List<Long> batch : batches) {
                        seq++;
                        String paramsJson = buildParamsJson(batch);
                        jobService.createJobEntry(job, seq, paramsJson);
                    }
                } finally {
                    groupData.close();
                }
            }
        } finally {
            dataSet.close();
        }

        // 没有任何数据，视作无需并行，直接返回
        DynamicObjectCollection entryList = job.getDynamicObjectCollection(ParallelJobService.ENTRY_KEY);
        if (entryList.isEmpty()) {
            logger.info("无数据需要执行: businessJobId={}, entity={}, oper={}", businessJobId, entity, oper);
            // The job object was never saved, so an empty run leaves no bd_paralleljob row, writes
            // no heartbeat and publishes nothing.
            return null;
        }
        job.set("starttime", new Date());
        // 保存主任务到数据库
        jobService.saveJob(job);
        // The id is read only after the save, and publishMessages reads each entry's id from the
        // collection only after it too.
        Long jobId = job.getLong("id");

        // 标记任务开始执行，更新心跳缓存
        jobService.startJob(jobId);

        // 发布 MQ 消息
        Long sumLogId = exceOperInfo.getSumLogId();
        Long operLogId = exceOperInfo.getOperLogId();
        // With no operation params the messages carry a null operateParams.
        String operateParams = exceOperInfo.getParams() != null ? exceOperInfo.getParams().toJSONString() : null;
        publishMessages(jobId, entryList, entity, oper, sumLogId, operLogId, businessJobId, operateParams);

        logger.info("并行调度完成: jobId={}, entryCount={}, businessJobId={}, entity={}, oper={}",
                jobId, entryList.size(), businessJobId, entity, oper);

        // 轮询等待主任务收敛
        waitForCompletion(jobId, exceOperInfo, ctx.getSchemeExecInfo());
        return jobId;
    }


    /**
     * 返回总数据量。
     *
     * @return 总数据量
     */
    public int getTotalDataCount() {
        return totalDataCount;
    }

    /**
     * 从分组数据集中提取 ID 列表。
     */
    private List<Long> extractIds(DataSet groupData) {
        List<Long> idList = new ArrayList<>();
        // Every row must have a long "id" column, and all of a group's ids are held in memory at
        // once.
        groupData.forEach(row -> idList.add(row.getLong("id")));
        return idList;
    }

    /**
     * 将 ID 列表按批次大小切分为多个子列表。
     */
    private List<List<Long>> splitByBatchSize(List<Long> idList, int batchSize) {
        List<List<Long>> batches = new ArrayList<>();
        for (int i = 0; i < idList.size(); i += batchSize) {
            int end = Math.min(i + batchSize, idList.size());
            // subList returns views of idList; each one is serialized right away by
            // buildParamsJson.
            batches.add(idList.subList(i, end));
        }
        return batches;
    }

    /**
     * 判断分组字段列表中是否包含组织字段。
     */
    private boolean containsField(String[] groupbys, String orgField) {
        if (groupbys == null || orgField == null) {
            return false;
        }
        for (String field : groupbys) {
            if (orgField.equals(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 构建 ID 列表的 params_tag JSON 字符串。
     */
    private String buildParamsJson(List<Long> ids) {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", ids);
        // For ids 7 and 9 this gives a JSON object whose "ids" key holds [7,9]; it is stored in
        // the entry's params_tag, which ParallelJobService.loadParams later reads back.
        return SerializationUtils.toJsonString(params);
    }

    /**
     * 轮询等待主任务所有子任务进入终态。
     */
    private void waitForCompletion(Long jobId, IntellExceOperInfo exceOperInfo, IntellSchemeExecInfo schemeExecInfo) {
        // The total is recorded and the execution info written to cache before polling starts.
        exceOperInfo.forceSetOperRTC(this.totalDataCount);
        IntellSchemeExecInfo.execInfoWriteCache(schemeExecInfo);
        long deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            // 更新心跳，表明主任务线程仍在运行
            jobService.updateHeartbeat(jobId);
            if (jobService.isJobAllFinished(jobId)) {
                logger.info("主任务所有子任务已终态: jobId={}", jobId);
                // 子任务全部完成，收敛主任务状态（更新 endtime、清除心跳）
                jobService.finishJob(jobId);
                return;
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                logger.warn("轮询等待被中断: jobId={}", jobId);
                // The interrupt flag is restored and the method returns without finishJob, so the
                // job keeps a null endtime.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // After a timeout the job stays open. ParallelJobService.hasUnfinishedJob can still close
        // it later: it marks RUNNING rows that started more than a day ago as ERROR, and closes
        // the job when the heartbeat has expired or no INIT/RUNNING row remains.
        logger.warn("轮询等待超时(2h): jobId={}, 任务仍在后台执行", jobId);
    }

    private void publishMessages(Long jobId, DynamicObjectCollection entries, String entity, String oper, Long sumLogId, Long operLogId, Long businessJobId, String operateParams) {
        // The publisher is closed in the finally block even if a publish throws partway through.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(MQ_REGION, MQ_QUEUE);
        try {
            int idx = 0;
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                ParallelJobMessage message = new ParallelJobMessage(jobId, entryId, entity, oper);
                message.setSumLogId(sumLogId);
                message.setOperLogId(operLogId);
                message.setBusinessJobId(businessJobId);
                message.setOperateParams(operateParams);
                publisher.publish(message);
                idx++;
                // The heartbeat is refreshed after every fifth message, e.g. for 12 entries after
                // the 5th and the 10th, so a long publish loop does not let it pass the 10-second
                // timeout.
                if (idx % 5 == 0) {
                    jobService.updateHeartbeat(jobId);
                }
            }
        } finally {
            publisher.close();
        }
    }
}
