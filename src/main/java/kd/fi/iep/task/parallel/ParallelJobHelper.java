package kd.fi.iep.task.parallel;

/**
 * 并行作业辅助类，供调用方判断是否允许发起新并行任务。
 * 不持有 task 引用，逻辑委托给 ParallelJobService。
 */
public class ParallelJobHelper {

    private static final ParallelJobService jobService = new ParallelJobService();
    /**
     * 检查指定方案+实体+操作是否存在正在运行的并行任务。
     * 如果存在未收敛的主任务，返回 true，调用方应跳过本次发起。
     *
     * @param schemeId 方案 ID
     * @param entity   实体名称
     * @param oper     操作类型
     * @return true = 存在未完成的并行任务，不允许发起新任务；false = 允许发起
     */
    public static boolean hasUnfinishedJob(Long schemeId, String entity, String oper) {
        // Not read-only. The check may mark stale entries ERROR and set endtime on the latest open
        // job for this key.
        String extmsg = buildExtmsg(schemeId, entity, oper);
        return jobService.hasUnfinishedJob(extmsg);
    }

    /**
     * 构建 extmsg 关联键，格式：schemeId_entity_oper。
     */
    static String buildExtmsg(Long schemeId, String entity, String oper) {
        // Example: 100, "ar_bill", "audit" gives "100_ar_bill_audit". A null scheme id gives a key
        // starting with "null_".
        return schemeId + "_" + entity + "_" + oper;
    }
}
