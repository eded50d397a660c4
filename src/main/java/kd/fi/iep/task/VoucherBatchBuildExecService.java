/*
 * Collects the ids of source bills that match one scheme operation, optionally narrows them by the
 * entity's distribution table, and submits them in grouped batches to VchBatchExecute to build
 * vouchers. executeBatch calls buildDataSet first, then process, once for the task-center rows
 * when they exist and once for the bill rows. process splits the rows by organization and the
 * configured group fields, and hands each batch of ids to the per-batch process overload. The
 * combined batch status is written onto the shared IntellExceOperInfo. If any exception reaches
 * executeBatch, a failure entry is written to the execution logs in its own transaction.
 */
package kd.fi.iep.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.splittingread.RWContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDao;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDaoNew;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.info.IntellExceBizMetricsRecord;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.task.impl.VchBatchExecute;
import kd.fi.iep.util.IntellExecuteUtil;

/**
 * 模型分批执行凭证构建服务类
 *
 */
public class VoucherBatchBuildExecService {

    private static final Log LOG = LogFactory.getLog(VoucherBatchBuildExecService.class);
    //最大处理记录数为10万
    private static final int MAX_PROCESS_RECORDS = 100 * 1000;
    //最大业务数量为100万
    private static final int MAX_BUSINESS_COUNT = 100 * 10000;
    protected static final int BATCH_SIZE = 2000;

    private IntellSchemeExecInfo schemeExecInfo;
    private List<QFilter> commonFilters;
    private String scheduleTaskId;
    private ExecuteType paramType;
    private long sumLogId;
    /**
     * When this is 0, writeErrorLog is skipped, so a failure is only logged and never recorded in
     * the execution log tables.
     */
    private long operSumLogId;
    private VchBatchExecute vchBatchExecute;
    /**
     * Passed to AbstractExecute.removeFailBillId on every automatic pass, so the value it holds is
     * shared across both calls to process.
     */
    private AtomicBoolean isExistFailBill = new AtomicBoolean(false);

    public VoucherBatchBuildExecService(IntellSchemeExecInfo schemeExecInfo,
                                        List<QFilter> commonDataFilters, String taskId,
                                        ExecuteType taskParamType, long sumLogId,
                                        long operSumLogId, VchBatchExecute vchBatchExecute) {
        this.schemeExecInfo = schemeExecInfo;
        this.commonFilters = commonDataFilters;
        this.scheduleTaskId = taskId;
        this.paramType = taskParamType;
        this.sumLogId = sumLogId;
        this.operSumLogId = operSumLogId;
        this.vchBatchExecute = vchBatchExecute;
    }

    public void executeBatch() {

        VoucherDataSetResult result;
        try {
            result = buildDataSet();

            // The task-center pass runs before the bill pass. Its rows come from a copy of the
            // bill set, so an id can be submitted in both passes.
            if(result.businessTaskData!=null){
                process(result.businessTaskData, result.orgFieldName, result.groupbys);
            }
            process(result.billData, result.orgFieldName, result.groupbys);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            if (operSumLogId != 0 ) {
                writeErrorLog(e.getMessage());
            }
        }
    }

    /**
     * getIdByBill reassigns its own parameter, which does not change the caller's variable. The
     * null check below therefore sets the same "org" name that getIdByBill gave to its constant
     * column.
     */
    public VoucherDataSetResult buildDataSet() {
        String orgFieldName = getEntityOrgFieldName();
        String[] groupbys = getGroupbys();

        // 单据数据
        DataSet billData = getIdByBill(orgFieldName, groupbys);

        if (Objects.isNull(orgFieldName)) {
            orgFieldName = "org";
        }
        // 任务数据
        DataSet businessTaskData = null;
        if (isEnableBusinesstask()) {

            LOG.info(" isEnableBusinesstask_boolean {}", true);
            DataSet successBusinessData = getIdByBusinessTask();
            // Puts id first, then the org field, then the group fields. distinct drops the org
            // field if it also appears among the group fields.
            String[] selectFields = Stream.concat(Stream.of(new String[]{"id", orgFieldName}), Arrays.stream(groupbys)).distinct().toArray(String[]::new);
            // Built from a copy before the distribution-table join, so these rows are not narrowed
            // by that join, and billData can still be read afterwards.
            businessTaskData = billData.copy().join(successBusinessData).on("id", "sourcebillid").select(selectFields).finish();
        }

        // 分配表数据
        if (isEnableDapw()) {
            LOG.info(" isEnableDapw_boolean {}", true);
            DataSet tableData = getIdByTableDapw();
            boolean isKingdeeISV = isEntityKingdeeISV();
            LOG.info(" isKingdeeISV_boolean {}", isKingdeeISV);
            if (tableData != null) {
                // A missing table (null) leaves the bill set unchanged. An empty table narrows it
                // only when the entity's ISV matches the built-in value checked by
                // isEntityKingdeeISV.
                if (isKingdeeISV || !tableData.isEmpty()) {

                    String[] selectFields = Stream.concat(Stream.of(new String[]{"id", orgFieldName}), Arrays.stream(groupbys)).distinct().toArray(String[]::new);
                    // Matches on both bill id and organization, so a bill is kept only where the
                    // table lists it for that same org.
                    billData = billData.join(tableData).on("id", "sourcebillid").on(orgFieldName, "orgid").select(selectFields).finish();
                }
            }
        }

        VoucherDataSetResult result = new VoucherDataSetResult();
        result.billData=billData;
        result.businessTaskData=businessTaskData;
        result.orgFieldName=orgFieldName;
        result.groupbys=groupbys;

        return result;
    }

    /**
     * Holds the results of buildDataSet. businessTaskData stays null when the task center is
     * disabled, and executeBatch then skips that pass.
     */
    public static class VoucherDataSetResult {

        public DataSet billData;
        public DataSet businessTaskData;
        public String orgFieldName;
        public String[] groupbys;

    }

    /**
     * 是否启用单据分配DAPW，默认true，卡组织分配数据方案.
     */
    private boolean isEnableDapw() {
        // Reads the parameter at org 0 and depreuse 0 for the operation's entity. An empty value
        // counts as enabled; any other value is parsed, so "TRUE" gives true and "yes" gives
        // false.
        List<QFilter> customFilters = new ArrayList<>(3);
        customFilters.add(new QFilter("org", "=", 0L));
        customFilters.add(new QFilter("depreuse", "=", 0L));
        customFilters.add(new QFilter("entity", "=", this.schemeExecInfo.getExceOperInfo().getBussiness()));
        String valueStr = FiBillParamUtil.getStringValue(VchBatchExecute.FI_CLOUD_ID, VchBatchExecute.IEP_APP_ID,
                "fi.iep.task.enabledapw", customFilters, false);

        return  StringUtils.isEmpty(valueStr) || Boolean.parseBoolean(valueStr);
    }

    /**
     * 是否启用任务中心，默认false，卡组织分配数据方案.
     */
    private boolean isEnableBusinesstask() {
        // Uses the same lookup as isEnableDapw, but an empty value counts as disabled, so only a
        // value that parses to true turns the task center on.
        List<QFilter> customFilters = new ArrayList<>(3);
        customFilters.add(new QFilter("org", "=", 0L));
        customFilters.add(new QFilter("depreuse", "=", 0L));
        customFilters.add(new QFilter("entity", "=", this.schemeExecInfo.getExceOperInfo().getBussiness()));
        String valueStr = FiBillParamUtil.getStringValue(VchBatchExecute.FI_CLOUD_ID, VchBatchExecute.IEP_APP_ID,
                "fi.iep.task.enablebusinesstask", customFilters, false);

        return StringUtils.isNotEmpty(valueStr) && Boolean.parseBoolean(valueStr);
    }

    /**
     * 数据源查询数据
     */
    private DataSet getIdByBill(String orgFieldName, String[] groupbys) {

        // The query runs inside a read-splitting context, which is closed when the method returns.
        try (RWContext context = DB.rw().create("kd.fi.iep.intellSchema")) {
            DataSet billData;
            if (Objects.nonNull(orgFieldName)) {
                String selectFields = Stream.concat(Stream.of(new String[]{"id", orgFieldName}), Arrays.stream(groupbys)).distinct().collect(Collectors.joining(","));
                billData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        this.schemeExecInfo.getExceOperInfo().getBussiness(), selectFields, this.commonFilters.toArray(new QFilter[0]), null);
            } else {
                // Without a main org field, the query selects only id and the group fields. A
                // constant 0 column named "org" is added, so every bill later falls into the same
                // org group.
                orgFieldName = "org";
                // 多group字段拼接
                String selectFields = Stream.concat(Stream.of("id"), Arrays.stream(groupbys)).distinct().collect(Collectors.joining(","));
                billData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        this.schemeExecInfo.getExceOperInfo().getBussiness(), selectFields, this.commonFilters.toArray(new QFilter[0]), null)
                        .addField("0L", orgFieldName);
            }
            // distinct removes repeated rows of the selected columns, so each id/org/group
            // combination appears once.
            return billData.distinct();
        }

    }

    /**
     * 查询单据分配表(_DAPW)数据
     */
    private DataSet getIdByTableDapw() {

        // The distribution table is named after the entity's table alias with "_DAPW" appended,
        // and is looked up on the entity's own DB route. When it does not exist, null is returned.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.schemeExecInfo.getExceOperInfo().getBussiness());
        DBRoute dbRouteKey = DBRoute.of(dataEntityType.getDBRouteKey());
        String tableName = dataEntityType.getAlias() + "_DAPW";
        boolean exitsTable = DB.exitsTable(dbRouteKey, tableName);

        DataSet tableData = null;
        try (RWContext context = DB.rw().create("kd.fi.iep.intellSchema")) {
            if (exitsTable) {
                SqlBuilder sqlQuery = new SqlBuilder();
                sqlQuery.append("SELECT distinct fsourcebillid sourcebillid,forgid orgid FROM ").append(tableName);

                String mainOrgField = dataEntityType.getMainOrg();
                // Rows are restricted to the target organizations only when the entity has a main
                // org field and the context lists at least one target. Otherwise every row of the
                // table is read.
                if (StringUtils.isNotEmpty(mainOrgField)
                        && !this.vchBatchExecute.ctx.getTargetInfoList().isEmpty()) {
                    // 按目标组织过滤数据
                    sqlQuery.appendIn(" where forgid ", this.vchBatchExecute.ctx.getTargetInfoList().toArray());
                }
                tableData = DB.queryDataSet(this.getClass().getName(), dbRouteKey, sqlQuery);
            }
        }
        return tableData;
    }

    /**
     * 执行任务中心数据
     */
    private DataSet getIdByBusinessTask() {
        // Returns the task-center rows whose business equals this operation's entity, with
        // entityid renamed to sourcebillid for the join in buildDataSet.
        try (RWContext context = DB.rw().create("kd.fi.iep.intellSchema")) {
            return QueryServiceHelper.queryDataSet(this.getClass().getName(), "iep_businesstask", "entityid sourcebillid",
                    new QFilter("business", "=", this.schemeExecInfo.getExceOperInfo().getBussiness()).toArray(), null);
        }

    }

    /**
     * 处理业务数据.
     */
    private void process(DataSet billData, String orgFieldName, String[] groupbys) {
        // One start time is shared by all batches of this pass and is passed to every submission
        // and to the metrics record.
        Date execStartDate = new Date();
        IntellExceOperInfo exceOperInfo = this.schemeExecInfo.getExceOperInfo();
        // 无单据则不执行，只打标
        if (billData.isEmpty()) {
            // Returns before any status is set, so the operation's execute status keeps whatever
            // value it already had.
            LOG.info("intell_schema_build_voucher batch: 0, just tag, dont write log.");
            String bussinessName = FormDesignDao.getFormName(exceOperInfo.getBussiness());
            String msg = String.format(ResManager.loadKDString("未获取到符合该方案【%1$s%2$s】操作的前置条件的数据。",
                    "VoucherBatchBuildExecService_1", "bos-ext-fi", new Object[0]), bussinessName, exceOperInfo.getOperName());
            exceOperInfo.setExecDetails(msg);
            return;
        }
        // 过滤执行失败的单据id
        Set<Long> removeFailBillIds = new HashSet<>(16);
        // 半自动执行不需过滤执行失败的单据
        if (ExecuteType.AUTO == exceOperInfo.getExecuteType()) {
            // 过滤执行失败的单据
            DataSet removeFailBillId = AbstractExecute.removeFailBillId(this.schemeExecInfo.getExceOperInfo(), isExistFailBill);
            // Collects srcbillid from each failed-bill row. Only automatic runs exclude earlier
            // failures; semi-automatic runs submit them again.
            removeFailBillId.forEach(x -> {
                removeFailBillIds.add(x.getLong("srcbillid"));
            });
            LOG.info(" remove fail billid size {}", removeFailBillIds.size());
        }
        IntellExceBizMetricsRecord record = new IntellExceBizMetricsRecord();
        record.recordStartTime();
        // The filter is applied only when there are ids to exclude, which avoids wrapping the data
        // set needlessly.
        if (!removeFailBillIds.isEmpty()) {
            billData = billData.filter(new FilterFunction() {
                private static final long serialVersionUID = 3098195192275394299L;
                @Override
                public boolean test(Row row) {
                    return !removeFailBillIds.contains(row.getLong("id"));
                }

            });
        }
        // Counted on a copy so billData can still be split and iterated below. This total is what
        // each batch reports as size.
        int size = billData.copy().count("id", false);
        LOG.info(" processBillData_size {}", size);
        this.schemeExecInfo.appendRecordTC(size);
        // 写入执行信息缓存
        IntellSchemeExecInfo.execInfoWriteCache(schemeExecInfo);
        //分批处理
        int batchSize = Math.max(this.schemeExecInfo.getExceOperInfo().getEachbatchsize(), 10000);
        Set<Long> curGroup = new HashSet<>(batchSize);
        ExecuteStatus operStatus = ExecuteStatus.FINISH;
        Set<ExecuteStatus> operStatusSet = new HashSet<>(3);
        try (TraceSpan submitSpan = Tracer.create(VoucherBatchBuildExecService.class.getSimpleName(), "submitData")) {
            // 按照组织单据按多维度映射
            String[] groupbysNew = Stream.concat(Stream.of(orgFieldName), Arrays.stream(groupbys)).distinct().toArray(String[]::new);

            DataSet[] rowsColl = billData.splitByGroup(groupbysNew);
            for (DataSet rows: rowsColl) {
                // The stop flag is checked before each group starts and again before each batch is
                // submitted.
                if(IntellExecuteUtil.isStopExcute(schemeExecInfo)) {
                    break;
                }
                while (rows.hasNext()) {

                    // A batch is flushed when it reaches batchSize or at the group's last row, so
                    // a batch never mixes groups. For example, 25000 rows with a batch size of
                    // 10000 go out as 10000, 10000 and 5000.
                    Row next = rows.next();
                    // 传入填报(执行)业务数据
                    curGroup.add(next.getLong("id"));
                    //控制分批数量
                    if (curGroup.size() == batchSize
                            || !rows.hasNext()) {
                        // 判断执行是否需要中止
                        if (IntellExecuteUtil.isStopExcute(schemeExecInfo)) {
                            // This break only leaves the row loop. The check at the top of the
                            // next group then ends the outer loop.
                            break;
                        }

                        record.calQueryTime();
                        // The org id is taken from the batch's last row; since groups are split by
                        // org, every row in the batch shares it.
                        operStatus = process(curGroup, exceOperInfo, execStartDate, next.getLong(orgFieldName), size);
                        operStatusSet.add(operStatus);
                        // Cleared after each submission, so the next batch starts empty even
                        // though the set object is reused.
                        curGroup.clear();
                        record.recordStartTime();
                    }
                }
            }
            record.setNumber(exceOperInfo.getSchemaNumber());
            record.setIdcount(String.valueOf(size));
            record.setEntity(exceOperInfo.getBussiness());
            IntellExceBizMetricsHelper.bizMetrics(execStartDate, record.getLabels());
            // STOP takes priority over FAIL, and FAIL over FINISH. If no batch ran, the status
            // stays FINISH.
            if (operStatusSet.contains(ExecuteStatus.STOP)) {
                operStatus = ExecuteStatus.STOP;
            } else if (operStatusSet.contains(ExecuteStatus.FAIL)) {
                operStatus = ExecuteStatus.FAIL;
            }
            exceOperInfo.setExecuteStatus(operStatus);
        } catch (KDBizException e) {
            // Only KDBizException is handled here. Any other exception propagates to executeBatch.
            exceOperInfo.setExecuteStatus(ExecuteStatus.FAIL);
            LOG.error(e);
        }

    }

    /**
     * An empty set returns FINISH without calling VchBatchExecute.
     */
    private ExecuteStatus process(Set<Long> curGroup, IntellExceOperInfo exceOperInfo, Date execStartDate, Long orgId, int size) {
        ExecuteStatus operStatus = ExecuteStatus.FINISH;
        if (curGroup.size() == 0) {
            return operStatus;
        }
        // startExecOperation appends this batch's error text to this buffer, which is then logged.
        StringBuffer batchErrMsg = new StringBuffer();
        try (TraceSpan batchSpan = Tracer.create(VoucherBatchBuildExecService.class.getSimpleName(), String.format("submitBatch_%s_%s", orgId, curGroup.size()))) {
            // The ids are copied into a new list, so clearing curGroup afterwards does not affect
            // what was submitted.
            operStatus = vchBatchExecute.startExecOperation(exceOperInfo.getSchemaId(), size, execStartDate, exceOperInfo, batchErrMsg, new ArrayList<>(curGroup));
            // The cost is read while the batch span is still open, so it covers the submission.
            LOG.info(String.format("intell_schema_build_voucher curGroup bills: %s, batch: %s, org: %s, status: %s, msg: %s, cost: %s",
                    size, curGroup.size(), orgId, operStatus, batchErrMsg.toString(), Tracer.getCurrentSpan().getCost()));
        }

        // Failed batches are logged a second time after the span closes, which makes them easy to
        // tell apart in the log.
        if (ExecuteStatus.FAIL == operStatus) {
            LOG.info(String.format("intell_schema_build_voucher curGroup bills: %s, batch: %s, org: %s, status: %s, msg: %s",
                    size, curGroup.size(), orgId, operStatus, batchErrMsg));
        }
        return operStatus;
    }



    @Deprecated
    private void getIdByBill(String orgFieldName, List<BillVO> waitingBills) {
    }

    @Deprecated
    private void getIdByTableDapw(String orgFieldName, List<BillVO> waitingBills) {
    }

    @Deprecated
    private void getIdByBusinessTask(String orgFieldName, List<BillVO> waitingBills) {
    }

    @Deprecated
    private boolean hasMaxBillType() {

        return false;
    }

    @Deprecated
    private boolean hasDAPWMaxBillType(DBRoute route, String tableName) {
        return false;
    }

    @Deprecated
    private List<BillVO> getBillVO(Set<Long> bullIds, String orgFieldName) {
        return null;
    }


    @Deprecated
    private void process(List<BillVO> bills) {
    }

    /**
     * Pairs a bill id with its org id.
     */
    private static class BillVO {
        private Long billId;

        private Long orgId;

        public BillVO(Long billId, Long orgId) {
            this.billId = billId;
            this.orgId = orgId;
        }

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        /**
         * Equality uses billId alone, so two entries for the same bill with different orgs are
         * equal and collapse in a set.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BillVO billVO = (BillVO) o;
            return Objects.equals(billId, billVO.billId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(billId);
        }
    }

    /**
     * Holds one organization's bill ids, ordered by how many bills it has.
     */
    private static class OrgBillGroup implements Comparable<OrgBillGroup> {

        private Long orgId;
        private List<Long> billIds;

        public OrgBillGroup(Long orgId, List<Long> billIds) {
            this.orgId = orgId;
            this.billIds = billIds;
        }

        /**
         * A null or empty id list counts as 0.
         */
        public int count() {
            if (CollectionUtils.isEmpty(billIds)) {
                return 0;
            }
            return billIds.size();
        }

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public List<Long> getBillIds() {
            return billIds;
        }

        public void setBillIds(List<Long> billIds) {
            this.billIds = billIds;
        }

        /**
         * Sorting gives descending counts, so the largest group comes first. A null argument
         * compares as smaller.
         */
        @Override
        public int compareTo(OrgBillGroup another) {
            if (Objects.isNull(another)) {
                return 1;
            }
            return Integer.compare(another.count(), count());
        }
    }


    /**
     * Returns the entity's main org field name, which can be null; buildDataSet and getIdByBill
     * handle that case.
     */
    public String getEntityOrgFieldName() {
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(schemeExecInfo.getExceOperInfo().getBussiness());

        return bizEntityType.getMainOrg();
    }

    /**
     * Splits the comma list, keeps only names that are fields of the entity, and removes
     * duplicates. For example, "org,currency,abc,org" becomes [org, currency] when abc is not a
     * field.
     */
    private String[] getGroupbys() {

        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(this.schemeExecInfo.getExceOperInfo().getBussiness());
        Set<String> fields = bizEntityType.getFields().keySet();

        String groupbys = this.schemeExecInfo.getExceOperInfo().getGroupbyscoll();

        return Arrays.stream(groupbys.split(",")).filter(fields::contains).distinct().toArray(String[]::new);
    }

    /**
     * Looks up the form id by the entity number, reads its runtime metadata, and compares its ISV
     * to the fixed value, ignoring case.
     */
    private boolean isEntityKingdeeISV() {
        String entityId = MetadataDao.getIdByNumber(this.schemeExecInfo.getExceOperInfo().getBussiness(), MetaCategory.Form);
        FormMetadata formMetadata = MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);

        return "kingdee".equalsIgnoreCase(formMetadata.getIsv());
    }

    /**
     * 异常记录
     */
    private void writeErrorLog(String msg) {
        // Runs in a new transaction, so these writes are committed separately from the surrounding
        // work. In order, it inserts a FAIL detail log, then marks the operation summary and the
        // execution summary as FAIL.
        try (TXHandle requiresNew = TX.requiresNew()){
            //日志记录
            IntellAccountSchemaExecLogDaoNew.insertExceLog(
                    this.schemeExecInfo.getExceOperInfo(),
                    new Date(), null, ExecuteStatus.FAIL.getStatus(), this.operSumLogId, 0,
                    msg, null, this.vchBatchExecute.traceId);
            //修改操作汇总情况
            IntellAccountSchemaExecLogDao.updateOperSumLog(this.operSumLogId, ExecuteStatus.FAIL.getStatus(), new Date(), msg, 0);
            //修改执行结果
            IntellAccountSchemaExecLogDao.updateExecSumLog(this.sumLogId, ExecuteStatus.FAIL.getStatus(), new Date());
        }
    }
}
