package kd.fi.iep.task.parallel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Persists bd_paralleljob rows and their entries. Entries move from INIT to RUNNING and then to
 * SUCCESS, ERROR or SKIPPED. A job counts as finished once endtime is set, and a cache heartbeat
 * tracks whether the scheduling thread is alive.
 */
public class ParallelJobService {

    private static final Log logger = LogFactory.getLog(ParallelJobService.class);

    public static final String ENTITY_JOB = "bd_paralleljob";

    private static final String ENTRY_TABLE = "t_bd_paralleljobentry";
    public static final String ENTRY_KEY = "entryentity";
    private static final DBRoute DB_ROUTE = DBRoute.of("fi");

    private static final String CACHE_AREA = "iep";
    private static final String CACHE_KEY_JOB_HEARTBEAT = "fi.iep.parallel.job.heartbeat.";

    /**
     * Only RUNNING entries are scanned for staleness, so INIT entries never time out.
     */
    private static final List<String> ENTRY_ACTIVE_STATUS = Arrays.asList(
            "RUNNING"
    );
    /**
     * Must exceed the 3 s poll interval of ParallelIntellExecService, which refreshes this
     * heartbeat.
     */
    private static final long HEARTBEAT_TIMEOUT_MS = 10 * 1000L;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, matching the one-day wording of the timeout message.
     */
    private static final long ENTRY_STALE_THRESHOLD_MS = 24 * 60 * 60 * 1000L;

    /**
     * 创建主任务并返回 DynamicObject（不落库）。
     * 调用方可继续 addNew 子任务，全部就绪后通过 saveJob 统一保存。
     *
     * @param businessJobId 业务任务 ID（方案 ID）
     * @param type          任务类型（当前固定为 "intellexecute"）
     * @param extmsg        关联键：方案ID_实体_操作
     * @param traceId       请求跟踪 ID
     * @param creatorId     创建人 ID
     * @return 未持久化的主任务 DynamicObject，entryentity 为空，可直接 addNew 子任务
     */
    public DynamicObject createJob(Long businessJobId, String type, String extmsg,
                                   String traceId, Long creatorId) {
        // 1. 创建主任务
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject(ENTITY_JOB);
        job.set("billno", "PJ" + System.currentTimeMillis());
        job.set("businessjobid", businessJobId);
        job.set("type", type);
        job.set("extmsg", extmsg);
        job.set("creator", creatorId);
        job.set("createtime", new Date());
        job.set("traceid", traceId);
        return job;
    }

    /**
     * 保存已 addNew 子任务的主任务，一次性持久化。
     *
     * @param job 含子任务的主任务
     */
    public void saveJob(DynamicObject job) {
        SaveServiceHelper.save(new DynamicObject[]{job});
    }

    /**
     * 按 id 查询主任务（含 entryentity）。
     *
     * @param jobId bd_paralleljob.fid
     * @return 主任务 DynamicObject
     */
    public DynamicObject loadJob(Long jobId) {
        return BusinessDataServiceHelper.loadSingle(jobId, ENTITY_JOB);
    }

    /**
     * addNew 子任务入口至 entryentity 集合（不落库）。
     *
     * @param job           主任务 DynamicObject（未持久化）
     * @param seq           子任务顺序号
     * @param params        序列化的参数 JSON
     * @return 已填充字段的 entryentity 行对象
     */
    public DynamicObject createJobEntry(DynamicObject job, int seq, String params) {
        DynamicObject entry = job.getDynamicObjectCollection(ENTRY_KEY).addNew();
        entry.set("seq", seq);
        entry.set("status", "INIT");
        entry.set("params_tag", params);
        return entry;
    }

    /**
     * CAS 更新：仅当子任务仍为 INIT 时才标记为 RUNNING，
     * 用于消费者端原子性抢锁，防止主任务线程误标的记录被执行。
     *
     * @param entryId fentryid
     * @return true 表示抢锁成功，false 表示子任务非 INIT（已被主任务标 ERROR/SKIPPED）
     */
    public boolean tryLockEntryToRunning(Long entryId) {
        String traceId = RequestContext.get().getTraceId();
        String sql = "UPDATE " + ENTRY_TABLE
                + " SET fstatus = ?, festarttime = ?, fetraceid = ?"
                + " WHERE fentryid = ? AND fstatus = ?";
        // Conditional update. If several consumers receive the same entry, only the one that turns
        // INIT into RUNNING gets true. Start time and trace id are written in the same statement.
        boolean affected = DB.execute(DB_ROUTE, sql, new Object[]{
                "RUNNING",
                new Date(),
                traceId,
                entryId,
                "INIT"
        });
        if (!affected) {
            logger.info("子任务非INIT状态，跳过执行: entryId={}", entryId);
            return false;
        }
        return true;
    }

    /**
     * 更新子任务状态（SUCCESS / ERROR / SKIPPED），同时设置结束时间和错误信息。
     *
     * @param entryId  fentryid
     * @param status   目标状态：SUCCESS / ERROR / SKIPPED
     * @param errorMsg 错误信息（SUCCESS 时为 null）
     */
    public void updateEntryStatus(Long entryId, String status, String errorMsg) {
        String sql;
        Object[] params;
        // Both branches overwrite the status whatever it currently is, including SKIPPED or ERROR.
        if (errorMsg != null) {
            sql = "UPDATE " + ENTRY_TABLE
                    + " SET fstatus = ?, feendtime = ?, ferrormsg = ?"
                    + " WHERE fentryid = ?";
            params = new Object[]{status, new Date(), truncateErrorMsg(errorMsg), entryId};
        } else {
            sql = "UPDATE " + ENTRY_TABLE
                    + " SET fstatus = ?, feendtime = ?"
                    + " WHERE fentryid = ?";
            params = new Object[]{status, new Date(), entryId};
        }
        DB.execute(DB_ROUTE, sql, params);
    }

    private String truncateErrorMsg(String msg) {
        if (msg == null) {
            return null;
        }
        // Example: a 2,500-character message keeps its first 2,000 characters.
        return msg.length() > 2000 ? msg.substring(0, 2000) : msg;
    }

    /**
     * 标记单个 INIT/RUNNING 子任务为 SKIPPED。
     *
     * @param entryId fentryid
     * @param reason  跳过原因
     */
    public void skipEntry(Long entryId, String reason) {
        // Entries already SUCCESS, ERROR or SKIPPED keep their state. An id that matches no row
        // changes nothing.
        String sql = "UPDATE " + ENTRY_TABLE
                + " SET fstatus = ?, ferrormsg = ?, feendtime = ?"
                + " WHERE fentryid = ? AND fstatus IN (?, ?)";
        DB.execute(DB_ROUTE, sql, new Object[]{
                "SKIPPED",
                reason,
                new Date(),
                entryId,
                "INIT",
                "RUNNING"
        });
    }

    /**
     * 按子任务 ID 加载参数标签（JSON 序列化字符串）。
     *
     * @param entryId fentryid
     * @return 参数标签字符串，实体不存在时抛出 IllegalStateException
     */
    public String loadParams(Long entryId) {
        String sql = "SELECT fparams_tag FROM " + ENTRY_TABLE + " WHERE fentryid = ?";
        return DB.query(DB_ROUTE, sql, new Object[]{entryId}, rs -> {
            if (rs.next()) {
                return rs.getString("fparams_tag");
            }
            throw new IllegalStateException(ResManager.loadKDString("子任务不存在: entryId=%s。", "ParallelJobService_0", "bos-ext-fi", new Object[]{entryId}));
        });
    }

    /**
     * 判断主任务下所有子任务是否已进入终态。
     * 有 INIT 或 RUNNING 状态的子任务即视为未收敛。
     *
     * @param jobId bd_paralleljob.fid
     * @return true=全部终态（SUCCESS/ERROR/SKIPPED），false=仍有 INIT/RUNNING 子任务
     */
    public boolean isJobAllFinished(Long jobId) {
        QFilter fidFilter = new QFilter("id", "=", jobId);
        QFilter statusFilter = new QFilter("entryentity.status", "in",
                new String[]{"INIT", "RUNNING"});
        // Also true for an unknown jobId or a job without entries, since then no matching row
        // exists.
        return !QueryServiceHelper.exists(ENTITY_JOB, new QFilter[]{fidFilter, statusFilter});
    }

    /**
     * 主任务收敛时设置 endtime。
     *
     * @param jobId bd_paralleljob.fid
     */
    void finishJob(Long jobId) {
        DynamicObject job = loadJob(jobId);
        // When the job cannot be loaded, endtime stays null and the heartbeat is left in the
        // cache.
        if (job == null) {
            logger.error("主任务不存在，无法收敛: jobId={}", jobId);
            return;
        }
        job.set("endtime", new Date());
        // Saves through the data model, whereas cleanStaleRunningEntries writes fendtime with
        // direct SQL.
        saveJob(job);
        removeHeartbeat(jobId);
        logger.info("主任务收敛完成: jobId={}", jobId);
    }

    /**
     * 更新指定主任务的心跳时间戳到缓存。
     *
     * @param jobId bd_paralleljob.fid
     */
    public void updateHeartbeat(Long jobId) {
        // Failures are only logged. If writes keep failing, isMainTaskAlive reports the job dead
        // 10 s after the last good write.
        try {
            IAppCache cache = AppCache.get(CACHE_AREA);
            cache.put(CACHE_KEY_JOB_HEARTBEAT + jobId,
                    String.valueOf(System.currentTimeMillis()));
        } catch (Exception e) {
            logger.warn("更新心跳失败: jobId={}", jobId, e);
        }
    }

    /**
     * 检测主任务是否存活（心跳未超时）。
     * 心跳过期时间为 {@link #HEARTBEAT_TIMEOUT_MS}（10 秒）。
     *
     * @param jobId bd_paralleljob.fid
     * @return true=主任务线程仍在运行，false=缓存无记录或已过期
     */
    public boolean isMainTaskAlive(Long jobId) {
        try {
            IAppCache cache = AppCache.get(CACHE_AREA);
            String timestamp = cache.get(CACHE_KEY_JOB_HEARTBEAT + jobId, String.class);
            // A missing key covers both a job never started and one whose heartbeat was removed on
            // completion.
            if (timestamp == null) {
                return false;
            }
            long lastHeartbeat = Long.parseLong(timestamp);
            long elapsed = System.currentTimeMillis() - lastHeartbeat;
            // Example: 9,999 ms since the last heartbeat counts as alive, 10,000 ms does not.
            return elapsed < HEARTBEAT_TIMEOUT_MS;
        } catch (Exception e) {
            // An unparsable timestamp or a cache error also counts as not alive.
            logger.warn("读取心跳失败: jobId={}", jobId, e);
            return false;
        }
    }

    private void removeHeartbeat(Long jobId) {
        try {
            IAppCache cache = AppCache.get(CACHE_AREA);
            cache.remove(CACHE_KEY_JOB_HEARTBEAT + jobId);
        } catch (Exception e) {
            logger.warn("清除心跳失败: jobId={}", jobId, e);
        }
    }

    /**
     * 清理主任务下 RUNNING 超过阈值的子任务，标记为 ERROR。
     * 如果清理后该主任务已无 RUNNING 子任务剩余，且无 INIT 子任务或主任务心跳已过期，则设置 endtime 收敛主任务。
     *
     * @param runningJob 查询到的主任务
     * @param staleThresholdMs 判定为陈旧的时间阈值（毫秒）
     * @return true=仍有未超时的 RUNNING 子任务，false=主任务已收敛
     */
    public boolean cleanStaleRunningEntries(DynamicObject runningJob, long staleThresholdMs) {
        Long jobId = runningJob.getLong("id");
        // INIT entries are not marked stale. They keep the job open while its main task's
        // heartbeat is alive; a job whose main task is gone is closed as well.
        boolean allStaleRunningCleaned = markStaleRunningEntries(jobId, staleThresholdMs);

        if (allStaleRunningCleaned && (!isMainTaskAlive(jobId) || isJobAllFinished(jobId))) {
            logger.info("主任务下无RUNNING子任务，设置完成时间: jobId={}", jobId);
            // Sets only fendtime. Entries still INIT keep their status.
            String finishSql = "UPDATE t_bd_paralleljob"
                    + " SET fendtime = ?"
                    + " WHERE fid = ?";
            DB.execute(DB_ROUTE, finishSql, new Object[]{
                    new Date(),
                    jobId
            });
            removeHeartbeat(jobId);
            return false;
        }
        // True means an INIT entry remains under a live main task, or a RUNNING entry is within
        // the threshold or has no start time, so the job stays open.
        return true;
    }

    /**
     * 扫描 ENTRY_ACTIVE_STATUS 中的子任务，对超时 RUNNING 执行 ERROR 标记。
     * - RUNNING 超时：estarttime 距今超过 staleThresholdMs → 标记 ERROR
     * - INIT 不超时，允许执行器等待
     *
     * @param jobId 主任务 fid
     * @return true=无 RUNNING 子任务或全部已标记超时，false=仍有未超时的 RUNNING 子任务
     */
    private boolean markStaleRunningEntries(Long jobId, long staleThresholdMs) {
        QFilter fidFilter = new QFilter("id", "=", jobId);
        QFilter statusFilter = new QFilter("entryentity.status", "in", ENTRY_ACTIVE_STATUS);
        DynamicObjectCollection activeEntries = QueryServiceHelper.query(ENTITY_JOB,
                "entryentity.id,entryentity.status,entryentity.estarttime",
                new QFilter[]{fidFilter, statusFilter});
        if (activeEntries.isEmpty()) {
            return true;
        }

        long now = System.currentTimeMillis();
        List<Object[]> paramsList = new ArrayList<>();

        for (DynamicObject entryObj : activeEntries) {
            Long entryId = entryObj.getLong("entryentity.id");
            String status = entryObj.getString("entryentity.status");
            Date starttime = entryObj.getDate("entryentity.estarttime");
            // A RUNNING entry with a null start time is never marked and keeps the job open.
            if ("RUNNING".equals(status) && starttime != null
                    && (now - starttime.getTime()) > staleThresholdMs) {
                logger.warn("子任务执行超时，标记为ERROR: entryId={}, runningMs={}ms",
                        entryId, now - starttime.getTime());

                // Values in statement order: status, end time, message, entry id, expected status.
                paramsList.add(new Object[]{
                        "ERROR",
                        new Date(),
                        ResManager.loadKDString("子任务执行超时（超过1天）", "ParallelJobService_1", "bos-ext-fi", new Object[0]),
                        entryId,
                        "RUNNING"
                });
            }
        }

        if (!paramsList.isEmpty()) {
            String updateSql = "UPDATE " + ENTRY_TABLE
                    + " SET fstatus = ?, feendtime = ?, ferrormsg = ?"
                    + " WHERE fentryid = ? AND fstatus = ?";
            DB.executeBatch(DB_ROUTE, updateSql, paramsList);
        }

        // Example: 3 RUNNING entries of which 2 are stale gives false. All 3 stale gives true.
        return paramsList.size() == activeEntries.size();
    }

    /**
     * 检查指定 extmsg 关联的未结束（endtime 为空）主任务是否仍在运行。
     * 查到最新一条未结束主任务时，先清理其超时子任务，再判断是否仍有未收敛的子任务。
     *
     * @param extmsg 关联键：方案ID_实体_操作
     * @return true = 存在未完成的任务，不允许发起新任务；false = 允许发起
     */
    public boolean hasUnfinishedJob(String extmsg) {
        // 1. 查询未完成的主任务
        QFilter keyFilter = new QFilter("extmsg", "=", extmsg);
        // Must match TYPE in ParallelIntellExecService.
        QFilter typeFilter = new QFilter("type", "=", "intellexecute");
        QFilter endtimeFilter = new QFilter("endtime", "is null", null);
        // Only the newest open job is checked. Older jobs for the same key without endtime are
        // ignored.
        DynamicObjectCollection runningJobs = QueryServiceHelper.query(
                ParallelJobService.ENTITY_JOB,
                "id",
                new QFilter[]{keyFilter, endtimeFilter, typeFilter},
                "createtime desc",
                1);
        if (runningJobs.isEmpty()) {
            return false;
        }

        // Can mark entries ERROR and set endtime as a side effect of the check.
        return cleanStaleRunningEntries(runningJobs.get(0), ENTRY_STALE_THRESHOLD_MS);
    }

    /**
     * 主任务启动时更新心跳缓存。
     *
     * @param jobId bd_paralleljob.fid
     */
    public void startJob(Long jobId) {
        // Called after saveJob and before any message is published, so the job reads as alive from
        // the first message on.
        updateHeartbeat(jobId);
    }

}
