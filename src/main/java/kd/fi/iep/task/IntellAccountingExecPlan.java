/*
 * Runs each scheme id handed to a scheduled task through a full intelligent accounting cycle:
 * clear the stop flag, disable the schedule if the scheme no longer exists, open a scheme summary
 * log, then, under a per-scheme distributed lock, load the enabled operations and target orgs and
 * run the operations one after another. Each operation goes to an internal-trade, voucher-batch or
 * general executor. Parallel-capable executors run through ParallelIntellExecService, and
 * convergeParallelResult merges their counts back. One IntellSchemeExecInfo carries scheme-level
 * status and counters across all operations until execSchemeEndLog writes the final summary, sends
 * the message and drops the cached info.
 */
package kd.fi.iep.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDao;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDaoNew;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellOperSumLog;
import kd.fi.iep.info.IntellSchemeExecInfo;
import kd.fi.iep.task.impl.GeneralExecute;
import kd.fi.iep.task.impl.InternalTradeExecute;
import kd.fi.iep.task.impl.VchBatchExecute;
import kd.fi.iep.task.parallel.ParallelIntellExecService;
import kd.fi.iep.task.parallel.ParallelJobHelper;
import kd.fi.iep.util.IntelAccountingConstant;
import kd.fi.iep.util.IntellExecuteUtil;

/**
 * 
 * @Description 智能核算，执行计划
 */
public class IntellAccountingExecPlan implements IExecuteLog {
	private static final Log logger = LogFactory.getLog("IntellAccountingExecPlan");
	/**
	 * Selecting entry-level fields next to header fields makes the query return one row per
	 * operation entry, with the header values repeated on each row; getSchemaOperList turns each
	 * row into one IntellExceOperInfo.
	 */
	private static final String SRC_SELECT_FIELDS = "id,number,name,executor,executor.name,stoptimerange_starttime,stoptimerange_endtime,failretrystrategy," +
			"operationentry.appid,operationentry.appid.number,operationentry.appid.name,operationentry.bussiness,operationentry.entity,operationentry.oper,operationentry.datafilter,operationentry.datafilter_tag,operationentry.seq,operationentry.param,operationentry.issingle," +
			"operationentry.eachbatchsize,operationentry.groupbyscoll";
	/**
	 * Yields one row per target org entry of the scheme; getTargetOrgList keeps only positive org
	 * ids.
	 */
	private static final String TARGET_SELECT_FIELDS = "id,orgentryentity.orgid";

    /**
     * Scheme ids are processed in list order, and each id gets its own summary log and lock
     * attempt.
     */
    private final List<Long> schemaList;
	/**
	 * Schedule task id: it is stored in every summary log, passed to executors, and used to find
	 * and disable the schedule when a scheme has been deleted.
	 */
	private final String taskId;
	private final ExecuteType type;
	/**
	 * Captured from the creating request's context so that executors and lock-failure logs carry
	 * the same trace id.
	 */
	private final String traceId;

    public IntellAccountingExecPlan(List<Long> schemaList, String taskId, ExecuteType type){
        this.schemaList = schemaList;
		this.taskId = taskId;
		this.type = type;
		traceId = RequestContext.get().getTraceId();
    }

	/**
	 * Entry point. For each scheme it writes the start log before taking the lock, so that even a
	 * lock failure or an exception has a summary row to mark as failed.
	 */
	public void intelSchemaHandler(){
        for (Long intelschemaId : schemaList) {
            //去除调度执行方案的停止执行标记，以免影响本次新的执行
            IntellExecuteUtil.removeStopFlag(intelschemaId);
            // Taken before the lock attempt, so the lock-failure log records when this attempt
            // started.
            Date execstartdate = new Date();
            // Returning here stops the whole loop, so ids later in schemaList are not run in this
            // call.
            if(disableScheduleByScheme(intelschemaId)) {
                return;
            }
            long sumLogId = execSchemeStartLog(intelschemaId);
			// fastMode lock keyed by scheme id; tryLock does not wait, so a second run of the same
			// scheme fails immediately through getLockFail instead of queuing. The
			// try-with-resources block releases the lock on every path, including continue.
			try (DLock lock = DLock.create(IntelAccountingConstant.getIntellSchemaExecutingKey(intelschemaId)).fastMode()) {
				if(lock.tryLock()){
					// Clears cached execution info left by an earlier run before a new
					// IntellSchemeExecInfo is built for this one.
					IntellSchemeExecInfo.removeIntellExecInfo(intelschemaId);
					//将该方案下仍处于执行中的记录全部置为失败
					IntellAccountSchemaExecLogDao.updateAllProcessingSchemaFail(intelschemaId, sumLogId);

					logger.info("智能核算后台调度任务开始执行: " + intelschemaId + " 调度");
					List<IntellExceOperInfo> execOperInfoList = getSchemaOperList(intelschemaId);
					// With no enabled operations, execSchemeEndLog is not called, so the summary
					// log keeps only what insertExceSumLog wrote and the processing-to-fail
					// update.
					if(execOperInfoList.size() == 0)
						continue;
					IntellSchemeExecInfo schemeExecInfo = new IntellSchemeExecInfo(intelschemaId);
					schemeExecInfo.setExecuteStatus(ExecuteStatus.PROCESSING);//执行中
					// Total operation count for the scheme, used alongside the per-operation
					// counters accumulated during execution.
					schemeExecInfo.setOperTC(execOperInfoList.size());
					schemeExecInfo.setExecStartDate(execstartdate);
					List<Long> targetInfoList = getTargetOrgList(intelschemaId);
					intellShemaExec(intelschemaId, schemeExecInfo, execOperInfoList, targetInfoList, sumLogId);
					execSchemeEndLog(schemeExecInfo);
				}else{	//如果获取锁失败
					getLockFail(intelschemaId, sumLogId, execstartdate);
				}
			} catch (Exception ex) {
				// Any exception escaping the run marks the summary log failed with zero bills and
				// the exception message.
				IntellAccountSchemaExecLogDao.updateExecSumLog(sumLogId, 0, ExecuteStatus.FAIL.getStatus(),
						new Date(), ex.getMessage());
				logger.error(ex);
			}
		}
	}
	
	@Override
	public long execSchemeStartLog(long intelschemaId) {
		long sumLogId = IntellAccountSchemaExecLogDao.insertExceSumLog(intelschemaId, new Date(),taskId,type);
		boolean exists = QueryServiceHelper.exists("iep_todaycomplete", intelschemaId);
		if(!exists) {
			DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("iep_todaycomplete");
			dynObj.set("id", intelschemaId);
			OperationServiceHelper.executeOperate("save", "iep_todaycomplete", new DynamicObject[] {dynObj}, OperateOption.create());
		}
		return sumLogId;
	}

	@Override
	public void execSchemeEndLog(IntellSchemeExecInfo schemeExecInfo) {
		IntellExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();
		boolean existsTodayComplete = QueryServiceHelper.exists("iep_todaycomplete", schemeExecInfo.getSchemaId());
		if(existsTodayComplete){
			DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(schemeExecInfo.getSchemaId(), "iep_todaycomplete");
			// Counts completed runs of the scheme, one per call.
			dynObj.set("compcount", dynObj.getInt("compcount") + 1);
			dynObj.set("lastexectime", new Date());
			OperationServiceHelper.executeOperate("save", "iep_todaycomplete", new DynamicObject[] {dynObj}, OperateOption.create());
		}
		String execStatus;
		// A manual stop overrides the log-derived status. Otherwise the run is FAIL if any
		// operation log under this summary is not FINISH; for example, three operations with one
		// FAIL give FAIL.
		if(ExecuteStatus.STOP == schemeExecInfo.getExecuteStatus()){
			execStatus = ExecuteStatus.STOP.getStatus(); //手动terminate
		}else{
			QFilter qFilter = new QFilter("schemasumlogid", "=", exceOperInfo.getSumLogId());
			qFilter.and("execstatus", "!=", ExecuteStatus.FINISH.getStatus());
			boolean exists = QueryServiceHelper.exists("gl_intellopersumlog",qFilter.toArray());
			execStatus = exists ? ExecuteStatus.FAIL.getStatus() : ExecuteStatus.FINISH.getStatus(); //如果不存在非执行成功的记录 则执行成功，否则执行失败
		}
		int successBillSumQty = schemeExecInfo.getRecordTSC();
		int failBillSumQty = schemeExecInfo.getRecordTFC();
        int billSumQty = schemeExecInfo.getRecordTC();
        int failSumPkIdSize = schemeExecInfo.getRecordTFSC();
		// execDetails is set only on special failures such as unfinishedJobFail. That path writes
		// the detail text without the success and fail bill counts.
		if(!StringUtils.isEmpty(schemeExecInfo.getExecDetails())){
			IntellAccountSchemaExecLogDao.update2ExecuteSumLog(exceOperInfo.getSumLogId(),billSumQty,execStatus,new Date(),failSumPkIdSize,schemeExecInfo.getExecDetails());
		}else{
			IntellAccountSchemaExecLogDao.update2SchemaSumLog(exceOperInfo.getSumLogId(),billSumQty,execStatus,new Date(),failSumPkIdSize,successBillSumQty,failBillSumQty,exceOperInfo.getExecuteType());
		}
		// This second update is keyed by scheme id rather than log id and records scheme-level
		// totals and the run's start and end times.
		IntellAccountSchemaExecLogDao.update4SchemaSumLog(exceOperInfo.getSchemaId(), billSumQty, schemeExecInfo.getExecStartDate(), new Date(), failSumPkIdSize);

		MessageServiceNew.sendIntellShemaExecMessage(schemeExecInfo.getSchemaId(), exceOperInfo.getSumLogId(), schemeExecInfo.getOperSumLogs(), schemeExecInfo.getExecDetailLogs());
		// Removed only after the message is sent, because the message reads operation and detail
		// logs from schemeExecInfo.
		IntellSchemeExecInfo.removeIntellExecInfo(exceOperInfo.getSchemaId());
	}

    /**
     * Returns true when the scheme record is gone. In that case it disables the schedule behind
     * taskId both through the sch_schedule disable operation and in ScheduleManager, so the task
     * stops firing. If the task record cannot be loaded, it still returns true.
     */
    private boolean disableScheduleByScheme(Long intelschemaId) {
		boolean exists = QueryServiceHelper.exists("gl_intellexecschema",intelschemaId);
		if(!exists){
			logger.info(" intellexecschema {} not exists",intelschemaId);
			DynamicObject schTask = BusinessDataServiceHelper.loadSingle(taskId, "sch_task");
			if(Objects.nonNull(schTask)){
				String scheduleId = schTask.getString("schedule");
				OperationServiceHelper.executeOperate("disable", "sch_schedule", new Object[] {scheduleId}, OperateOption.create());
				ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
				scheduleManager.disableSchedule(scheduleId);
			}
			return true;
		}
		return false;
	}

    /**
     * Marks the summary log failed, then builds a synthetic operation info that represents the
     * scheme itself, so an operation summary log and a detail log also show why this run did
     * nothing.
     */
    private void getLockFail(Long intelschemaId, Long sumLogId, Date execstartdate) {
        String msgResult = ResManager.loadKDString("方案还在执行中,本次执行失败","IntellAccountingExecPlan_6","fi-iep-formplugin",new Object[0]);
        IntellAccountSchemaExecLogDao.updateExecSumLog(sumLogId, 0,
                ExecuteStatus.FAIL.getStatus(), new Date(), msgResult);
        IntellExceOperInfo info = new IntellExceOperInfo();
        info.setSchemaId(intelschemaId);
        info.setBussiness("gl_intellexecschema");
        info.setAppId(VchBatchExecute.IEP_APP_ID);
        String msgExecuteschema = ResManager.loadKDString("执行方案","IntellAccountingExecPlan_4","fi-iep-formplugin",new Object[0]);
        info.setOper(msgExecuteschema);
        info.setCreatorId(RequestContext.get().getCurrUserId());
		String msgLock = ResManager.loadKDString("获取锁失败","IntellAccountingExecPlan_5","fi-iep-formplugin",new Object[0]);
        long operSumLog = IntellAccountSchemaExecLogDao.insertOperSumLog(intelschemaId, sumLogId, execstartdate, info, 0, msgLock);
        IntellAccountSchemaExecLogDaoNew.insertExceLog(info , execstartdate, null ,ExecuteStatus.FAIL.getStatus(), operSumLog, 0, msgResult, null,traceId);
        logger.info(IntelAccountingConstant.getIntellSchemaExecutingKey(intelschemaId) + " has been locked.");
    }

    /**
     * Rows arrive ordered by operationentry.seq, but they pass through a HashMap keyed by getHash,
     * so entries with equal hashes collapse (the last row wins) and order is restored by the final
     * sort.
     */
    private List<IntellExceOperInfo> getSchemaOperList(Long intelschemaId) {
        List<IntellExceOperInfo>  srcInfoList = new ArrayList<IntellExceOperInfo>();
        QFilter statusFilter = new QFilter("enable", "=",'1');
        QFilter idFilter = new QFilter("id", "=",intelschemaId);
		Map<Integer,IntellExceOperInfo> operMap = new HashMap<>();
        DataSet srcOrgDataSet = QueryServiceHelper.queryDataSet("gl.intelaccounting.srcOrgList", "gl_intellexecschema",
                SRC_SELECT_FIELDS,	new QFilter[] { statusFilter, idFilter }, "operationentry.seq");
        try (DataSet temp = srcOrgDataSet) {
			Iterator<Row> srcRows = srcOrgDataSet.iterator();
			while (srcRows.hasNext()) {
				IntellExceOperInfo info = new IntellExceOperInfo();
				Row r = srcRows.next();
				String entity = r.getString("operationentry.entity");
				// A blank entity, including whitespace only, falls back to the business entity,
				// and the filters below are parsed against whichever one is chosen.
				if(StringUtils.isEmpty(entity) || StringUtils.isEmpty(entity.trim())) {
					entity = r.getString("operationentry.bussiness");
				}
				info.setFailRetryStrategy(r.getString("failretrystrategy"));
				info.setBussiness(entity);
				info.setOper(r.getString("operationentry.oper"));

				// The tagged filter wins whenever it is non-empty; the plain datafilter is used
				// only when the tag is empty.
				if(StringUtils.isEmpty(r.getString("operationentry.datafilter_tag"))) {
					info.setDatafilter(getFilter(entity,r.getString("operationentry.datafilter")));
				}else {
					info.setDatafilter(getFilter(entity,r.getString("operationentry.datafilter_tag")));
				}
				
				info.setAppId(r.getString("operationentry.appid"));
				info.setAppNumber(r.getString("operationentry.appid.number"));
				info.setAppName(r.getString("operationentry.appid.name"));
				info.setSchemaId(r.getLong("id"));
				info.setSchemaNumber(r.getString("number"));
				info.setSchemaName(r.getString("name"));
				info.setExecuteType(type);
				info.setStopStartTime(r.getInteger("stoptimerange_starttime"));
				info.setStopEndTime(r.getInteger("stoptimerange_endtime"));
				info.setCreatorId(r.getLong("executor"));
				info.setCreatorName(r.getString("executor.name"));
				info.setParams(r.getString("operationentry.param"));
				info.setSeq(r.getInteger("operationentry.seq"));
				info.setIssingle(r.getBoolean("operationentry.issingle"));
				// Voucher operations keep the configured batch size. For other operations, 0 or
				// 10000 become 50, and the result is raised to the system parameter, which
				// defaults to 50. For example, configured 20 with no parameter gives
				// max(50,20)=50, and configured 200 with parameter 100 gives 200.
				if (isGenerateVoucherOperation(info)) {
					info.setEachbatchsize(r.getInteger("operationentry.eachbatchsize"));
				} else {
					int eachbatchsize = r.getInteger("operationentry.eachbatchsize");
					if(eachbatchsize==0||eachbatchsize==10000){
						eachbatchsize=50;
					}
					Integer eachBatchValue = FiBillParamUtil.getIntegerValue(VchBatchExecute.FI_CLOUD_ID,VchBatchExecute.IEP_APP_ID,"prop.fi.iep.intellschema.thread.batchsize",null);
					int eachBatch=Math.max(Optional.ofNullable(eachBatchValue).orElse(50),eachbatchsize);
					info.setEachbatchsize(eachBatch);
				}
				info.setGroupbyscoll(r.getString("operationentry.groupbyscoll"));
				operMap.put(info.getHash(), info);
			}
        }
        // Preset filters must be merged before the list is built, because the merge replaces each
        // info's datafilter.
        preSetFilter(operMap);
        srcInfoList.addAll(operMap.values());
        // Sorted by IntellExceOperInfo's natural ordering, since HashMap iteration order is
        // unrelated to seq.
        Collections.sort(srcInfoList);
        return srcInfoList;
    }

    /**
     * Combines each operation's own filter with a preset filter stored per operation hash in
     * gl_intelloper_filter. An operation without its own filter takes the preset as-is, which may
     * be null.
     */
    private void preSetFilter(Map<Integer, IntellExceOperInfo> operMap) {
		Integer hash = null;
		Map<Integer, QFilter> defaultMap = new HashMap<>();
		// If several preset rows share a hash, the last one read replaces the earlier ones in
		// defaultMap.
		DataSet filterDataSet = QueryServiceHelper.queryDataSet("gl.intelaccounting.preFilter", "gl_intelloper_filter",
				"bussiness,hash,datafilter_tag",	new QFilter[] { new QFilter("hash", "in",operMap.keySet()) }, null);
		try (DataSet temp = filterDataSet) {
			Iterator<Row> srcRows = filterDataSet.iterator();
			while (srcRows.hasNext()) {
				Row r = srcRows.next();
				hash = r.getInteger("hash");
				defaultMap.put(hash, getFilter(r.getString("bussiness"),r.getString("datafilter_tag")));
			}
		}
		QFilter preFilter = null,oldFilter = null;
		IntellExceOperInfo operInfo = null;
		for (Map.Entry<Integer, IntellExceOperInfo> info : operMap.entrySet()) {
			operInfo = info.getValue();
			oldFilter = operInfo.getDatafilter();
			preFilter = defaultMap.get(operInfo.getHash());
			if(Objects.nonNull(oldFilter)) {
				// Each preset sub-condition is ANDed in only when its field does not already
				// appear in the operation's filter, so the operation's own condition on a field
				// takes precedence. For example, an own filter on org plus a preset on org and
				// status adds only the status condition.
				if(Objects.nonNull(preFilter)) {
					QFilter [] preFilters = preFilter.recombine();
					String preField;
					for (QFilter pref : preFilters) {
						preField = pref.getProperty();
						// Recombined on every pass, so a preset condition added in an earlier pass
						// also counts when later preset conditions on the same field are checked.
						QFilter [] oldFilters = oldFilter.recombine();
						String field;
						boolean hasFilter = true;
						for (QFilter oldf : oldFilters) {
							field = oldf.getProperty();
							if(Objects.nonNull(preField) && preField.equals(field)) {
								hasFilter = false;
								break;
							}
						}
						if(hasFilter) {
							oldFilter.and(pref);
						}
					}
				}
				preFilter =  oldFilter;
			}

        	info.getValue().setDatafilter(preFilter);
		}
	}

    /**
     * Org id values that are not positive, such as 0 from a row with no org entry, are skipped, so
     * a scheme without orgs returns an empty list.
     */
    private List<Long> getTargetOrgList(Long intelschemaId) {
        QFilter statusFilter = new QFilter("enable", "=",'1');
        QFilter idFilter = new QFilter("id", "=",intelschemaId);
        List<Long> targetOrgList = new ArrayList<Long>();
        DataSet targetOrgDataSet = QueryServiceHelper.queryDataSet("gl.intelaccounting.targetOrgList", "gl_intellexecschema",
                TARGET_SELECT_FIELDS,	new QFilter[] { statusFilter, idFilter }, null);
        try (DataSet temp = targetOrgDataSet) {
			Iterator<Row> targetRows = targetOrgDataSet.iterator();
			while (targetRows.hasNext()) {
				Row r = targetRows.next();
				if(r.getLong("orgentryentity.orgid") > 0) {
					targetOrgList.add(r.getLong("orgentryentity.orgid"));
				}
			}
        }
        return targetOrgList;
    }

    /**
     * Runs operations in list order within one try block. An exception in any operation stops the
     * rest and marks the scheme FAIL, and the stop flag is cleared in every case.
     */
    private void intellShemaExec(Long intelschemaId, IntellSchemeExecInfo schemeExecInfo, List<IntellExceOperInfo> execOperInfoList, List<Long> targetInfoList,long sumLogId) {
		// One start date is shared by every operation's context in this run, rather than each
		// operation taking its own.
		Date execstartdate = new Date();
        try {
            logger.info("开始执行业务操作...");
            for (IntellExceOperInfo exceOperInfo : execOperInfoList) {
            	//初始化当前执行操作的日志id
				exceOperInfo.setSumLogId(sumLogId);
				exceOperInfo.setExecuteStatus(ExecuteStatus.PROCESSING);
				// Executors and execSchemeEndLog read the current operation through
				// schemeExecInfo, so this has to be set before anything below runs.
				schemeExecInfo.setExceOperInfo(exceOperInfo);

				// Checked before every operation. On a stop, every operation is flagged and the
				// method returns, so the remaining operations never start.
				if(ExecuteStatus.STOP == schemeExecInfo.getExecuteStatus()
						|| IntellExecuteUtil.isStopExcute(schemeExecInfo)) {
					execOperInfoList.forEach(v-> v.setStopRuning(true));
					return;
				}
               
                //内部交易与其他操作分开处理
				IntellExecuteContext ctx = new IntellExecuteContext(taskId, type, schemeExecInfo, targetInfoList, sumLogId, traceId, execstartdate);
				// Pull operations on the internal-trade record entities always run sequentially.
				// The continue also skips the detail-log aggregation at the end of the loop.
				if (Arrays.asList("ict_relacctrecord", "ict_relcfrecord").contains(exceOperInfo.getBussiness())
						&& Arrays.asList("pullacct", "pullcf").contains(exceOperInfo.getOper())) {
					IExceutor exceutor = new InternalTradeExecute(ctx);
					exceutor.execute();
					continue;
				}
                //生成凭证单独处理
				IExceutor exceutor;
				if (!isGenerateVoucherOperation(exceOperInfo)) {
					exceutor = new GeneralExecute(ctx);
				} else {
					exceutor = new VchBatchExecute(ctx);
				}

				// A parallel run is refused while an earlier parallel job for the same scheme,
				// entity and operation is unfinished, so two jobs never work on the same data.
				if (exceutor.isParallelSupported()) {
					if (ParallelJobHelper.hasUnfinishedJob(exceOperInfo.getSchemaId(), exceOperInfo.getBussiness(), exceOperInfo.getOper())) {
						logger.info("存在未完成的并行任务，当前操作失败: schemeId={}, entity={}, oper={}",
								exceOperInfo.getSchemaId(), exceOperInfo.getBussiness(), exceOperInfo.getOper());
						unfinishedJobFail(exceOperInfo, schemeExecInfo, ctx.getSumLogId(), ctx.getExecstartdate());
					} else {
						
						// 记录操作执行开始日志
						((IExecuteLog) exceutor).execOperStarLog();
						ParallelIntellExecService parallelService = new ParallelIntellExecService();
						Long jobId = parallelService.execute(ctx, exceOperInfo, exceutor.getParallelParam());
						convergeParallelResult(parallelService.getTotalDataCount(), jobId, exceOperInfo, schemeExecInfo);
					}
				} else {
					exceutor.execute();
				}
				
                //汇总执行详情日志
                schemeExecInfo.addAllExecDetailLogs(exceOperInfo.getExecDetailLogs());
            }
        }catch(Exception e){
            logger.error(e);
            schemeExecInfo.setExecuteStatus(ExecuteStatus.FAIL);
        }finally {
			//移除调度执行方案的停止执行标记，确保下一次可能存在的新的执行能够正常执行
			IntellExecuteUtil.removeStopFlag(intelschemaId);
		}
    }

	

	/**
	 * Returns null for an empty filter string. Otherwise it deserializes the JSON into a
	 * FilterCondition, registering FilterCondition and SimpleFilterRow as the only entity types,
	 * and builds a QFilter against the given entity's metadata.
	 */
	private QFilter getFilter(String entity,String filter) {
		if(StringUtils.isEmpty(filter))
			return null;
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		Map<String, Object> filterConditionMap = SerializationUtils.fromJsonString(filter, Map.class);
		List<IDataEntityType> dts = new ArrayList<>();
		dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
		dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
		DcJsonSerializer ser = new DcJsonSerializer(dts);
		FilterCondition filterCondition = (FilterCondition)ser.deserializeFromMap(filterConditionMap, null);
		FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
		filterBuilder.setUserService(new UserService());
		filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);
        return filterBuilder.getFilterObject().getQFilter();
	}

	/**
	 * Writes the operation summary log and then immediately closes it as FAIL with zero counts.
	 * Setting execDetails on the scheme makes execSchemeEndLog take its detail-text update path.
	 */
	private void unfinishedJobFail(IntellExceOperInfo exceOperInfo, IntellSchemeExecInfo schemeExecInfo, long sumLogId,Date execstartdate) {
		String failMsg = ResManager.loadKDString("存在未完成的并行任务，本次操作失败。","IntellAccountingExecPlan_7","bos-ext-fi",new Object[0]);
		exceOperInfo.setExecuteStatus(ExecuteStatus.FAIL);
		long operSumLogId = IntellAccountSchemaExecLogDao.insertOperSumLog(exceOperInfo.getSchemaId(), sumLogId,
				execstartdate, exceOperInfo, 0, failMsg);
		exceOperInfo.setOperLogId(operSumLogId);

		IntellAccountSchemaExecLogDao.update2OperSumLog(operSumLogId, ExecuteStatus.FAIL.getStatus(), new Date(), failMsg, 0, 0, 0);
		exceOperInfo.setOperRTC(0);
		exceOperInfo.setOperRTSC(0);
		exceOperInfo.setOperRTFC(0);
		schemeExecInfo.setExecuteStatus(ExecuteStatus.FAIL);
		schemeExecInfo.setExecDetails(ResManager.loadKDString("方案还在执行中，本次执行失败。","IntellAccountingExecPlan_6","fi-iep-formplugin",new Object[0]));
		schemeExecInfo.addOperSumLog(new IntellOperSumLog(exceOperInfo));
	}

	/**
	 * 并行操作的结果汇合点。
	 * <p>
	 * 负责以下职责：
	 * <ul>
	 *   <li>重置 {@link IntellExceOperInfo} 的各计数字段</li>
	 *   <li>将结果累加到方案级汇总字段（{@link IntellSchemeExecInfo}）</li>
	 *   <li>将最终状态回写至操作级执行日志（{@code gl_intellopersumlog}）</li>
	 * </ul>
	 *
	 * @param totalCount      并行任务总数据量
	 * @param jobId           并行作业 ID
	 * @param exceOperInfo    操作执行信息（含操作级日志 id 和计数字段）
	 * @param schemeExecInfo  方案执行信息（汇总级计数累加目标）
	 */
	private void convergeParallelResult(int totalCount, Long jobId,
										IntellExceOperInfo exceOperInfo,
										IntellSchemeExecInfo schemeExecInfo) {
		// Counts are reset because the parallel path derives them from the operation log below
		// rather than from executor counters.
		exceOperInfo.forceSetOperRTC(0);
		exceOperInfo.forceSetOperRTSC(0);
		exceOperInfo.forceSetOperRTFC(0);
		schemeExecInfo.appendRecordTC(totalCount);

		// A null job id or zero data means nothing qualified, so that case is logged as FINISH
		// with a no-data message instead of as a failure.
		if (jobId != null && totalCount > 0) {
			// 从操作级日志读取成功数
			DynamicObject operLogObj = QueryServiceHelper.queryOne(
					"gl_intellopersumlog",
					"successbillqty",
					new QFilter[] { new QFilter("id", "=", exceOperInfo.getOperLogId()) }
			);
			// Failures are what remain after the logged successes: total 100 with 97 successes
			// gives 3 failures, which makes the status FAIL. The 3 is passed both as the failed
			// bill count and as the failed id count.
			int successCount = operLogObj != null ? operLogObj.getInt("successbillqty") : 0;
			int failCount    = totalCount - successCount;

			// 将操作级计数累加到方案级汇总字段
			schemeExecInfo.appendExecRecord(successCount, failCount, failCount);

			ExecuteStatus operStatus = failCount == 0 ? ExecuteStatus.FINISH : ExecuteStatus.FAIL;
			exceOperInfo.setExecuteStatus(operStatus);
			// An existing detail message is kept; the generic partial-failure text is used only
			// when none was set.
			if (operStatus == ExecuteStatus.FAIL && exceOperInfo.getExecDetails() == null) {
				exceOperInfo.setExecDetails(ResManager.loadKDString("操作执行部分失败。","IntellAccountingExecPlan_8","bos-ext-fi",new Object[0]));
			}

			IntellAccountSchemaExecLogDao.finalizeOperSumLog(
					exceOperInfo.getOperLogId(), operStatus.getStatus(), new Date(),
					exceOperInfo.getExecDetails(), totalCount, successCount, failCount
			);
		} else {
			String bussinessName = FormDesignDao.getFormName(exceOperInfo.getBussiness());
			String msg = String.format(ResManager.loadKDString("未获取到符合该方案【%1$s%2$s】操作的前置条件的数据。","VoucherBatchBuildExecService_1","bos-ext-fi", new Object[0]),bussinessName,exceOperInfo.getOperName());
			exceOperInfo.setExecDetails(msg);
			exceOperInfo.setExecuteStatus(ExecuteStatus.FINISH);
			IntellAccountSchemaExecLogDao.finalizeOperSumLog(
					exceOperInfo.getOperLogId(), ExecuteStatus.FINISH.getStatus(), new Date(), msg, 0, 0, 0
			);
		}

		schemeExecInfo.setOperTCC();
		// Caches the updated scheme info after each parallel operation, before the
		// today-completion entry is written.
		IntellSchemeExecInfo.execInfoWriteCache(schemeExecInfo);
		writeTodayCompEntry(exceOperInfo);
		schemeExecInfo.addOperSumLog(new IntellOperSumLog(exceOperInfo));
	}

	/**
	 * fid and fintelschemaid both take the scheme id, which ties the entry to the
	 * iep_todaycomplete record that execSchemeStartLog creates with the scheme id as its key.
	 */
	private void writeTodayCompEntry(IntellExceOperInfo exceOperInfo){
		String sql = "insert into t_iep_todaycompentry (fentryid,fid,fintelschemaid,fbusiness,fbusinessname,fopernumber,fopername,fexeccount,fexeccomptime) values (?,?,?,?,?,?,?,?,?);";
		List<Object> paramsList = new ArrayList<Object>(9);
		// The entry id comes from the database's id generator for this table, so rows never
		// collide with ids from other sources.
		paramsList.add(DB.genLongId("t_iep_todaycompentry"));
		paramsList.add(exceOperInfo.getSchemaId());
		paramsList.add(exceOperInfo.getSchemaId());
		paramsList.add(exceOperInfo.getBussiness());
		paramsList.add(exceOperInfo.getBussinessName());
		paramsList.add(exceOperInfo.getOper());
		paramsList.add(exceOperInfo.getOperName());
		paramsList.add(exceOperInfo.getOperRTC());
		paramsList.add(new Date());
		DB.execute(DBRoute.of("gl"), sql, paramsList.toArray());
	}

	/**
	 * 判断操作是否为生成凭证操作
	 * <p>操作类型为 buildvoucher 或 generatevoucher 时返回 true</p>
	 *
	 * @param operInfo 操作信息
	 * @return true 表示是生成凭证操作，false 表示是其他操作
	 */
	private boolean isGenerateVoucherOperation(IntellExceOperInfo operInfo) {
		String bussiness = operInfo.getBussiness();
		String operationName = operInfo.getOper();
		List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(bussiness);
		for (Map<String, Object> each : ops) {
			String operationkey = String.valueOf(each.get("key"));
			String type = String.valueOf(each.get("type"));
			if (Objects.nonNull(operationkey) && operationkey.equals(operationName)) {
				return "buildvoucher".equals(type) || "generatevoucher".equals(type);
			}
		}
		return false;
	}
}
