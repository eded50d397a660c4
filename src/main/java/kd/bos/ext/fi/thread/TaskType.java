/*
 * Defines a fixed catalogue of background task kinds and turns each one into the thread pool
 * library's task type. Each kind holds a dotted string key, a priority level, a queue capacity, a
 * thread cap and an extension strategy. Every constant passes through the five-argument
 * constructor, either directly or through the four-argument one. That constructor stores the
 * TaskPriority as an int and clamps the queue capacity to the library threshold. Code in this
 * package reads the values through the accessors or calls build(), which turns the stored int back
 * into a Priority and passes the settings on to the library.
 */
package kd.bos.ext.fi.thread;

import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;
import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

/**
 * Nothing in this code reads ordinal() or compares constants, so the order of entries has no
 * effect here. Renaming a constant changes Enum.name() but not the dotted key that getName()
 * returns.
 */
public enum TaskType {
	/**
	 * Arguments run key, priority, queue capacity, thread cap and strategy. The 100000 requested
	 * here is stored only after the constructor clamps it, so the stored size is the smaller of
	 * 100000 and THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD.
	 */
	FA_DEPRE_SPLIT("fi.fa.depreSplit", TaskPriority.second, 100000,3, ExtThreadStrategy.BLOCKED),
	/** 固定资产日常折旧服务计算 **/
	FA_DAILY_DEPRE("fi.fa.dailyDepre", TaskPriority.second, 100000,3,ExtThreadStrategy.BLOCKED),
	/**
	 * The FA entries share second priority, a requested capacity of 100000 and 3 threads. Each
	 * constant still builds its own library task type, so editing one leaves the others unchanged.
	 */
	FA_QUERY_UPGRADE("fi.fa.queryUpgrade",TaskPriority.second, 100000, 3, ExtThreadStrategy.BLOCKED),
	FA_DEPRE_EDIT("fi.fa.depreEdit",TaskPriority.second, 100000,3,ExtThreadStrategy.BLOCKED),
	// 账簿查询工具导出的线程任务类
	FEA_EXPORT_TASK("fi.fea.exportTask", TaskPriority.second, 100000, 10, ExtThreadStrategy.BLOCKED),
	// 账簿查询工具导出的线程任务类
	FEA_EXPORT_TASK_DETAIL("fi.fea.exportTaskDetail", TaskPriority.second, 100000, 10, ExtThreadStrategy.BLOCKED),
	// 历史数据归档任务类型
	AEF_ARCHIVE_TASK("fi.aef.archiveTask", TaskPriority.third, 5000, 5, ExtThreadStrategy.BLOCKED),
	// 实时监控 - 订阅者 - 事件消化任务类型
	IEP_EVENT_CONSUME("fi.iep.eventConsume", TaskPriority.third, 1000, 5, ExtThreadStrategy.BLOCKED),
	
	/**基础资料**/
	FIBD_ACCOUNT_BATCH_ADDING_ASSIST_ASYNC_TASK("fi.bd.batchAddingAssistBTN",TaskPriority.second, 500,2,ExtThreadStrategy.BLOCKED),
	/**
	 * Uses the four-argument constructor, so the strategy becomes BLOCKED, the same as the
	 * explicit BLOCKED on the entry above. It allows 500 queued tasks and 2 threads.
	 */
	FIBD_ACCOUNT_ASSIGN_ASYNC_TASK("fi.bd.account.assignBTN", TaskPriority.second, 500, 2),
	FIBD_ACCOUNT_UNASSIGN_ASYNC_TASK("fi.bd.account.unassignBTN", TaskPriority.second, 500, 2),
	FIBD_ACCOUNT_REVERT_VERSION_REPLACE_ASYNC("fi.bd.account.revertVersionAsync", TaskPriority.third, 500,2,ExtThreadStrategy.BLOCKED),
	FIBD_ACCOUNT_SAVE_VERSION_REPLACE_ASYNC("fi.bd.account.saveVersionAsync", TaskPriority.third, 500, 2,ExtThreadStrategy.BLOCKED),
	FIBD_ACCOUNT_ASSIST_VERSION_CONTROL_CHECK_ASYNC("fi.bd.accountCheckByTableBTN", TaskPriority.fifth, 500, 2),
	FIBD_ACCOUNT_ADDING_ASSIST_TASK("fi.bd.accountAddingAssistTask", TaskPriority.third, 10000,3,ExtThreadStrategy.BLOCKED),
	FIBD_CASHFLOWITEM_ADDING_ASSIST_TASK("fi.bd.cashflowAddingAssistTask", TaskPriority.third, 10000,3,ExtThreadStrategy.BLOCKED),
	FIBD_ACCOUNT_ASYNC_REPAIR_ALL_TASK("fi.bd.account.repairAll", TaskPriority.fifth, 500, 1),
	FIBD_ACCOUNT_ASYNC_CLEAN_CACHE_TASK("fi.bd.account.cleanCache", TaskPriority.fifth, 500, 1),
	FIBD_ACCOUNT_ASST_CHECK_SUBSCRIBE_TASK("fi.bd.asstCheckSubscribeTask", TaskPriority.fifth, 10000, 2),
	FIBD_ACCOUNT_ASSIGN_TASK("fi.bd.account.assignTask", TaskPriority.second, 10000, 4,ExtThreadStrategy.BLOCKED),
	FIBD_ACCOUNT_UNASSIGN_TASK("fi.bd.account.unassignTask", TaskPriority.second, 10000, 4,ExtThreadStrategy.BLOCKED),
	FIBD_ACCT_TABLE_VERSION_ENABLE_TASK("fi.bd.account.accountTableVersionEnableTask", TaskPriority.second, 10000, 2,ExtThreadStrategy.BLOCKED),
	FIBD_CHECK_ITEM_EXECUTOR_TASK("fi.bd.checkItemExecutorTask", TaskPriority.second, 10000, 3,ExtThreadStrategy.BLOCKED),
	/**
	 * Explicitly set to DEFAULT, with a queue capacity of only 3 and a cap of 1 thread.
	 */
	FIBD_IMC_DATA_REBUILD_TASK("fi.bd.imc.dataRebuildTask", TaskPriority.second, 3, 1, ExtThreadStrategy.DEFAULT),

	/** 智能核算**/
	AI_BUILD_VOUCHER("fi.ai.buildVoucher", TaskPriority.first,10000, 5,ExtThreadStrategy.BLOCKED),
	FAH_MASTER_DATA_VALIDATE("fi.ai.fah.masterDataValidate", TaskPriority.second, 1000, 8, ExtThreadStrategy.BLOCKED),
	/**
	 * One thread against a capacity of 10000, while its neighbours allow 8 and 4 threads.
	 */
	FAH_TASK_STATUS("fi.ai.fah.taskStatus", TaskPriority.second, 10000, 1, ExtThreadStrategy.BLOCKED),
	FAH_ASYNC_TASK_VALMAP_IMPORT("fi.ai.fah.asyncTaskValmapImport",TaskPriority.second,1000,4, ExtThreadStrategy.BLOCKED),


	/**科目期初结账**/
	GL_ACCOUNT_CURRENT_END_INIT("fi.gl.endInitCurrent", TaskPriority.second, 50, 2, ExtThreadStrategy.BLOCKED),
	GL_ACCOUNT_CURRENT_END_INIT_DETAIL("fi.gl.endInitCurrentDetail", TaskPriority.second, 500, 4, ExtThreadStrategy.BLOCKED),


	/**
	 * The three ICT entries share second priority, capacity 100, 5 threads and BLOCKED.
	 */
	ICT_SYNDATA_PUCLLDATA("fi.ict.syndata.pulldate", TaskPriority.second,100,5,ExtThreadStrategy.BLOCKED),
	ICT_SYNDATA_INITDATA("fi.ict.syndata.initdate", TaskPriority.second,100,5,ExtThreadStrategy.BLOCKED),
	ICT_DATA_STORE("fi.ict.data.store",TaskPriority.second,100,5,ExtThreadStrategy.BLOCKED),

	/**
	 * The four FATVS entries leave out the strategy and so get BLOCKED from the four-argument
	 * constructor.
	 */
	FATVS_BENEFIT_ESTI_RECAL("fi.fatvs.recalculate",TaskPriority.second,500,2),
	FATVS_REQUEST_IFLYTEK("fi.fatvs.requestIFlyTek",TaskPriority.third,5000,2),
	FATVS_IFLYTEK_CALLBACK_SAVE("fi.fatvs.saveIFlyTekCallback",TaskPriority.second,5000,2),
	FATVS_UPDATE_SKILL_WARN("fi.fatvs.updateSkillWarn",TaskPriority.second,500,2),

	/**共享中心**/
	SSC_SYNC_OTHER_GROUP("ssc.task.syncOtherGroup",TaskPriority.second,500,2),

	//影像管理
	FGPTAS_PAGE_OCR("fi.fgptas.business.fgptasPageOcr", TaskPriority.fifth, 1000, 4, ExtThreadStrategy.BLOCKED),
	FGPTAS_PRE_AUDIT("fi.fgptas.business.fgptasPreAudit", TaskPriority.third, 5000, 4),

	//资金基础参数
	FBD_SHOR_TIME_TASK("tmc.fbd.ShortTimeTask", TaskPriority.second, 500, 4),
	FBD_LONG_TIME_TASK("tmc.fbd.LongTimeTask", TaskPriority.second, 500, 4),
	FBD_ADD_SUBSCRIBE_LOG("tmc.fbd.AddSubscribeLog", TaskPriority.third, 200, 2),
	FBD_COPY_DATA_TO_HISTORY("tmc.fbd.CopyDataToHistory", TaskPriority.third, 200, 2),
	//现金管理
	FCS_ARCHIVE_SERVICE("tmc.fcs.ArchiveService", TaskPriority.second, 1000, 5, ExtThreadStrategy.BLOCKED),
	//统一账户
	FBP_SAVE_FOR_THREAD("tmc.fbp.SaveForThread", TaskPriority.first, 1000, 3,ExtThreadStrategy.BLOCKED),
	FBP_EBSERVICE_BATCH_EXECUTOR("tmc.fbp.EBServiceBatchExecutor",TaskPriority.first, 200, 3,ExtThreadStrategy.BLOCKED),
	FBP_BALANCE_MODEL_HELPER("tmc.fbp.BalanceModelHelper",TaskPriority.third,1000,5,ExtThreadStrategy.BLOCKED),
	TMBRM_ARCHIVE_GENERATE_CODATA("tmc.tmbrm.ArchiveGenerateCoDataService",TaskPriority.third,1000,5,ExtThreadStrategy.BLOCKED),

	/**
	 * Four-argument form, so the strategy is BLOCKED, with 1000 queued tasks and 5 threads.
	 */
	CAS_SPLIT_TASK("fi.cas.SplitTask", TaskPriority.second, 1000, 5),
    /**
     * The FAF, PA and FSA pairs follow one pattern. The work task runs at second priority with
     * capacity 1000, its helper at third priority with capacity 200, and both are capped at 8
     * threads.
     */
    FAF_WORK_TASK("macc.faf.workTask", TaskPriority.second, 1000, 8, ExtThreadStrategy.BLOCKED),
    FAF_HELPER_TASK("macc.faf.helperTask", TaskPriority.third, 200, 8, ExtThreadStrategy.BLOCKED),

    PA_WORK_TASK("macc.pa.workTask", TaskPriority.second, 1000, 8, ExtThreadStrategy.BLOCKED),
    PA_HELPER_TASK("macc.pa.helperTask", TaskPriority.third, 200, 8, ExtThreadStrategy.BLOCKED),

    FSA_WORK_TASK("data.fsa.workTask", TaskPriority.second, 1000, 8,ExtThreadStrategy.BLOCKED),
    FSA_HELPER_TASK("data.fsa.helperTask", TaskPriority.third, 200, 8,ExtThreadStrategy.BLOCKED),
    //数据指标平台
    IDI_AI_TASK("data.idi.aiTask", TaskPriority.second, 200, 8,ExtThreadStrategy.BLOCKED),
    IDI_COURIER_TASK("data.idi.courierTask", TaskPriority.second, 200, 8,ExtThreadStrategy.BLOCKED),
	IDI_DECISION_TASK("data.idi.decisionTask", TaskPriority.second, 5000, 8,ExtThreadStrategy.BLOCKED),
    //费用报销
    ER_WORK_TASK("fi.er.work", TaskPriority.first, 10000, 5, ExtThreadStrategy.BLOCKED),
    ER_INVOICE_TASK("fi.er.invoicetask", TaskPriority.first, 10000, 8, ExtThreadStrategy.BLOCKED),
    ER_TRIP_TASK("fi.er.triptask", TaskPriority.second, 10000, 5, ExtThreadStrategy.BLOCKED),
    ER_TRIP_CHECKING_TASK("fi.er.tripcheckingtask", TaskPriority.second, 10000, 8, ExtThreadStrategy.BLOCKED),
    ER_REPORT_QUERY("fi.er.reportQuery", TaskPriority.third, 1000, 8, ExtThreadStrategy.BLOCKED),
    ER_LOWFREQUENCYTASK_TASK("fi.er.lowFrequency", TaskPriority.third, 10000, 8, ExtThreadStrategy.BLOCKED),
    /**
     * Entries that leave out the strategy never get DEFAULT. Only entries that name it use it:
     * this one, FIBD_IMC_DATA_REBUILD_TASK, GL_GOVT_BALANCE_CALCULATED and
     * GL_INDICATE_COLLECT_TASK.
     */
    ER_LOG_TASK("fi.er.logtask", TaskPriority.fifth, 10000, 5, ExtThreadStrategy.DEFAULT),
    
    // 总账-期末结账
    GL_BALANCE_CALCULATED("fi.gl.calculate_balance",TaskPriority.second, 10000, 6, ExtThreadStrategy.BLOCKED),
    GL_GOVT_BALANCE_CALCULATED("fi.gl.govt.calculate_balance",TaskPriority.second, 10000, 6, ExtThreadStrategy.DEFAULT),
    GL_ACCT_CALCULATED("fi.gl.calculate_acct",TaskPriority.second, 10000, 5, ExtThreadStrategy.BLOCKED),
    GL_COMMON_ASYNC_TASK("fi.gl.common_async",TaskPriority.second, 10000, 6, ExtThreadStrategy.BLOCKED),
    GL_PAGE_ASYNC_TASK("fi.gl.page_async",TaskPriority.second, 10000, 4, ExtThreadStrategy.BLOCKED),
    GL_PARELLEL_COMPUTE("fi.gl.paralleling_compute",TaskPriority.second, 10000, 8, ExtThreadStrategy.BLOCKED),
    /**
     * Capacity and thread cap are both 5 here. Both are ints in adjacent positions, so swapping
     * them in any constant would still compile.
     */
    GL_ACCDESIGNATE_PRESET("fi.gl.accdesignate_preset",TaskPriority.third, 5, 5, ExtThreadStrategy.BLOCKED),
    // 查询、查看有关总账-凭证审核任务调用
    GL_CHECK_VOUCHER_PRODUCER("fi.gl.checkVoucher.producer",TaskPriority.fifth, 10000, 2),
    /**
     * This key differs from the key of GL_QUERY_AC_ACCT_BALANCE_ASYN only by the ".main" suffix.
     */
    GL_CHECK_VOUCHER_CONSUMER("fi.gl.checkVoucher.consumer.main",TaskPriority.fifth, 10000, 2),
    GL_CREATE_VOUCHER_ASYN("fi.gl.endingProcess.createVoucher",TaskPriority.second, 10000, 4,ExtThreadStrategy.BLOCKED),
    GL_UPDATE_ENTRY_REDUNDANT_PRODUCER("fi.gl.updateEntryRedundant.producer",TaskPriority.fifth, 10000, 2),
    GL_UPDATE_ENTRY_REDUNDANT_CONSUMER("fi.gl.updateEntryRedundant.consumer",TaskPriority.fifth, 10000, 2),
    GL_QUERY_AC_ACCT_BALANCE_ASYN("fi.gl.checkVoucher.consumer",TaskPriority.second, 10000, 2, ExtThreadStrategy.BLOCKED),
    // 总账-报表导出
    GL_REPORT_EXPORT_ALL_BACKGROUND_MONITOR("fi.gl.report_export_all_background_monitor",TaskPriority.fourth, 10000, 4, ExtThreadStrategy.BLOCKED),
    GL_SUBSIDIARY_REPORT_EXPORT_ALL_BACKGROUND_MONITOR("fi.gl.subsidiary.report_export_all_background_monitor",TaskPriority.fourth, 10000, 4, ExtThreadStrategy.BLOCKED),
    GL_JOB_EXECUTOR_BACKGROUND_MONITOR("fi.gl.job_executor_background_monitor", TaskPriority.fourth, 10000, 2, ExtThreadStrategy.BLOCKED),
    // 应收应付
    GL_RECIPROCAL_INIT_END_INIT_SERVICE("fi.gl.reciprocalInitEndInitService", TaskPriority.second, 10000, 4, ExtThreadStrategy.BLOCKED),
    
    /** 核算维度未达账项定时任务 **/
    GL_ACCOUNT_REF_UNTRANS_BAL("fi.gl.accountref.untransBal", TaskPriority.first, 5000,3,ExtThreadStrategy.BLOCKED),
    
    GL_FUTURE_VCH_BATCH_UPDATE("fi.gl.futurevoucher.batchupdate", TaskPriority.third, 5000,3,ExtThreadStrategy.BLOCKED),
    
    /** 未达推送任务  **/
    GL_NOTICE_SEND_EXECUTOR("fi.gl.notice.sendExecutore", TaskPriority.third, 5000,2,ExtThreadStrategy.BLOCKED),
    
    /** 未达模拟核销  **/
    GL_ACCCURRENT_SIMULATE_WRITEOFF("fi.gl.accCurrent.simulateWriteOff", TaskPriority.first, 5000,3,ExtThreadStrategy.BLOCKED),

    GL_TAX_REPORT_DATA_HANDLER("fi.gl.tax.reportDataHandler", TaskPriority.first, 5000,3,ExtThreadStrategy.BLOCKED),

    /** 批量业务处理 **/
    GL_BATCH_PROCESS_PRODUCER_CONSUMER("fi.gl.batchProcess.producerConsumer", TaskPriority.second, 5000,4,ExtThreadStrategy.BLOCKED),
    
    /** 资产负债表取数相关任务 **/
    GL_BALANCE_SHEET_COLLECT_BAL("fi.gl.balanceSheet.collectBal", TaskPriority.first, 5000,3,ExtThreadStrategy.BLOCKED),
    /** 财务主要指数取数相关任务 **/
    GL_FINANCIAL_MAIN_INDEX_COLLECTOR("fi.gl.financialMainIndex.collector", TaskPriority.first, 5000,3,ExtThreadStrategy.BLOCKED),

    /** 利润表取数相关任务 **/
    GL_INCOME_COLLECT_BAL("fi.gl.income.collector", TaskPriority.first, 5000,3,ExtThreadStrategy.BLOCKED),

    /** 总账值取数 **/
    GL_FDA_TASK_EXECUTOR("fi.gl.fda.taskExecutor", TaskPriority.first, 5000,3,ExtThreadStrategy.BLOCKED),

    GL_CHECK_POINT_SAVE_VOUCHER("fi.gl.checkPoint.saveVoucher", TaskPriority.third, 5000, 3, ExtThreadStrategy.BLOCKED),
    GL_CHECK_POINT_SAVE_INTERMIT_NO("fi.gl.checkPoint.saveIntermitNo", TaskPriority.third, 5000, 3, ExtThreadStrategy.BLOCKED),

    GL_CLOSE_INIT_UPDATE_BAL("fi.gl.closeInit.updateBal", TaskPriority.first, 5000, 3, ExtThreadStrategy.BLOCKED),
    
    /** 应收应付-模拟核销  **/
    GL_RECIPROCAL_WRITE_OFF("fi.gl.reciprocal.writeOff", TaskPriority.first, 5000,2,ExtThreadStrategy.BLOCKED),
    
    GL_VOUCHER_SUMMARY_ASYNC_CAL_DATA("fi.gl.voucherSummary.asyncCalData", TaskPriority.third, 5000,1,ExtThreadStrategy.BLOCKED),

    /** 现金流量项目取数**/
    GL_CASH_FLOW_QUERY_DATA("fi.gl.cashFlow.queryData", TaskPriority.first, 5000,3,ExtThreadStrategy.BLOCKED),
    /** 科目余额表查询取数**/
    GL_ACCOUNT_BALANCE_QUERY_DATA("fi.gl.accountBalance.queryData", TaskPriority.first, 5000,3,ExtThreadStrategy.BLOCKED),
    
    /** 未达账项计算(总账-账簿-未达账项明细表、未达账项汇总表使用) **/
    GL_UNACCCURRENT_CALCULATED("fi.gl.unacccurrent.calculated", TaskPriority.fifth, 5000, 3, ExtThreadStrategy.BLOCKED),
    /**
     * Requests 100000 queued tasks, twenty times the 5000 of the entry above. The constructor
     * lowers it to the library threshold when that threshold is smaller.
     */
    GL_WRITE_UNACCCURRENT_CALCULATED("fi.gl.write.unacccurrent.calculated", TaskPriority.fifth, 100000, 3, ExtThreadStrategy.BLOCKED),

    /** 只用于科目自动更新年、月OLAP数据使用 **/
    GL_ACCT_OLAP_INIT_YEAR_TASK("fi.gl.acct.olap.yearInitTask", TaskPriority.third, 5000, 5, ExtThreadStrategy.BLOCKED),

    /**
     * Same capacity, thread cap and strategy as the yearly entry above, but at fourth priority
     * instead of third.
     */
    GL_ACCT_OLAP_INIT_MONTH_TASK("fi.gl.acct.olap.monthInitTask", TaskPriority.fourth, 5000, 5, ExtThreadStrategy.BLOCKED),

    // 总账-指标值获取
    GL_INDICATE_COLLECT_TASK("fi.gl.indicate.collect",TaskPriority.fourth, 1, 2, ExtThreadStrategy.DEFAULT),

	/** 资金计划计划条目异步任务 **/
	FRM_PLAN_ENTRY_TASK("fi.frm.planEntry", TaskPriority.first, 100000, 4, ExtThreadStrategy.BLOCKED),

	/** 资金计划发送报文**/
	FRM_SUMMARY_BIZ("fi.frm.summaryBiz",TaskPriority.first,100000,3,ExtThreadStrategy.BLOCKED),
	FRM_DETAIL_TASK("fi.frm.detail",TaskPriority.first,100000,3,ExtThreadStrategy.BLOCKED),

	/**总账结账队列*/
	 FI_GL_CLOSE_PERIOD_MESSAGE_CONSUMER("fi.gl.closeperiod.mq.consumer",TaskPriority.first,5000, 2, ExtThreadStrategy.BLOCKED),

	/**业务交互*/
	BD_BIZHAPPENUTILS_ISEXISTWRAP("kd.fi.bd.util.BizHappenUtils.isExistWrap", TaskPriority.first, 5000, 4,ExtThreadStrategy.BLOCKED),
	FIBD_ACCOUNT_HEALTH_CHECK_TASK("fi.bd.accounthealth.check",TaskPriority.second, 5000, 3, ExtThreadStrategy.BLOCKED),

	/**
	 * Capacity 4 with 4 threads, so the queue holds no more entries than the thread cap.
	 */
	GL_RECIPROCAL_AGINGSERVICE("fi.gl.reciprocal.AgingService", TaskPriority.second, 4, 4,ExtThreadStrategy.BLOCKED),

    /** 总账-查询、查看凭证详情-多选交易-查询凭证关联关系**/
    GL_VOUCHER_RELATION_QUERY("fi.gl.voucher.rel.query", TaskPriority.second, 5000, 2,ExtThreadStrategy.BLOCKED),

	/** 总账-余额表变更日志 **/
	GL_LOG_BAL_CHANGE_LOG_SAVE("fi.gl.bal.changeLogSave", TaskPriority.second, 1000, 2,ExtThreadStrategy.BLOCKED),
	GL_LOG_BAL_SOURCE_LOG_SAVE("fi.gl.bal.sourceLogSave", TaskPriority.second, 1000, 2,ExtThreadStrategy.BLOCKED),
	GL_LOG_CF_CHANGE_LOG_SAVE("fi.gl.cf.changeLogSave", TaskPriority.second, 1000, 2,ExtThreadStrategy.BLOCKED),
	GL_LOG_CF_SOURCE_LOG_SAVE("fi.gl.cf.sourceLogSave", TaskPriority.second, 1000, 2,ExtThreadStrategy.BLOCKED),

	/** 报表取数公式**/
	GL_FORMULA_GET_BALANCE("fi.gl.mservice.formula",TaskPriority.second, 1000, 5, ExtThreadStrategy.BLOCKED),

	/** 账簿API-通用API（科目余额查询）**/
	GL_API_ACCOUNT_BALANCE("fi.gl.webapi.account.api",TaskPriority.third, 1000, 2, ExtThreadStrategy.BLOCKED),

	/** 账簿API-通用API（现金流量查询）**/
	GL_API_CASHFLOW_BALANCE("fi.gl.webapi.cashflow.api",TaskPriority.third, 1000, 2, ExtThreadStrategy.BLOCKED),


	FI_AR_NEXT_PERIOD_POOL_TASK("kd.fi.ar.closeaccount.nextperiod",TaskPriority.second, 500, 4,ExtThreadStrategy.BLOCKED),
	FI_AP_NEXT_PERIOD_POOL_TASK("kd.fi.ap.closeaccount.nextperiod",TaskPriority.second, 500, 4,ExtThreadStrategy.BLOCKED),

	/** 应付**/
	FI_AP_INIT_ASSTDETAIL("fi.ap.business.init.finasstdetail", TaskPriority.second, 500, 3,ExtThreadStrategy.BLOCKED),

	/**
	 * Gets an 8-thread cap, while the other arapcommon entries below it allow 5, 5 and 2.
	 */
	FI_ARAP_DATA_CHECKER("kd.fi.arapcommon.check.helper",TaskPriority.second, 500, 8, ExtThreadStrategy.BLOCKED),
	FI_ARAP_CUSTOM_IMPORT_API("kd.fi.arapcommon.openapi",TaskPriority.second, 500, 5, ExtThreadStrategy.BLOCKED),
	FI_ARAP_REBUILD_JOURNAL("kd.fi.arapcommon.arap.rebuild",TaskPriority.second, 500, 5, ExtThreadStrategy.BLOCKED),
	FI_ARAP_AUDIT_POOL_TASK("kd.fi.arapcommon.arap.audit",TaskPriority.second, 500, 2,ExtThreadStrategy.BLOCKED),

	/** 结算器结算任务**/
	FI_SCHEMESETTLE_POOL_TASK("kd.fi.arap.scheme.settle",TaskPriority.third, 10, 8,ExtThreadStrategy.BLOCKED),

	/**收付合一结算器结算任务**/
	FI_RPASCHEMESETTLE_POOL_TASK("kd.fi.arap.rpascheme.settle", TaskPriority.third, 10, 8, ExtThreadStrategy.BLOCKED),
	/**应收应付中心+业务中心报表公式服务**/
	FI_RPTFORMULA_POOL_TASK("kd.fi.arapcommon.report.BcmRptFormula",TaskPriority.third,1000,5,ExtThreadStrategy.BLOCKED),

	PMGT_RPASCHEMESETTLE_POOL_TASK("kd.fi.pmgt.report.prorpt", TaskPriority.third, 16, 3, ExtThreadStrategy.BLOCKED),

	/** 项目审核 **/
	PMGT_PROJECT_AUDIT_TASK("kd.fi.pmgt.auditpro.updateflow",TaskPriority.second, 16, 3, ExtThreadStrategy.BLOCKED),

	/**
	 * The lone semicolon ends the constant list. Java requires it because fields and constructors
	 * follow, and the trailing comma after the last constant is legal.
	 */
	;

	/**
	 * Dotted key passed to the library as the task type name. It is separate from Enum.name(),
	 * which returns the constant identifier such as FA_DEPRE_SPLIT.
	 */
	private final String name;
    /**
     * Stored as the int from TaskPriority.getPriority() rather than as the enum. build() therefore
     * relies on Priority.getByLevel recognising that int.
     */
    private final int priority;
    /**
     * Already clamped by the constructor, so it never exceeds
     * THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD.
     */
    private final int taskQueueMaxSize;
    private final int maxThreadNum;
    /**
     * Exposed through getExtStrategy() but not passed to the library task that build() creates.
     */
    private final ExtThreadStrategy extStrategy;

    /**
     * Delegates with BLOCKED, so leaving out the strategy has the same effect as passing BLOCKED
     * explicitly.
     */
    TaskType(String name, TaskPriority priority, int taskQueueMaxSize, int maxThreadNum) {
    	this(name,priority,taskQueueMaxSize,maxThreadNum,ExtThreadStrategy.BLOCKED);
    }

    TaskType(String name, TaskPriority priority, int taskQueueMaxSize, int maxThreadNum, ExtThreadStrategy extStrategy) {
    	this.name = name;
        // The priority is dereferenced here, so a null TaskPriority would throw while the enum
        // constants initialise and stop the class from loading.
        this.priority = priority.getPriority();
        // A request above the threshold is replaced by the threshold, and values at or below it
        // are kept as given. Zero or negative values also pass through unchanged, because only the
        // upper bound is checked.
        if (taskQueueMaxSize > ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD) {
            taskQueueMaxSize = ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD;
        }
        this.taskQueueMaxSize = taskQueueMaxSize;
        // The thread cap is stored without any bound or check.
        this.maxThreadNum = maxThreadNum;
        this.extStrategy = extStrategy;
    }

    /**
     * Public, unlike the other accessors, which are package-private and reachable only from
     * kd.bos.ext.fi.thread.
     */
    public String getName() {
    	return name;
    }

    /**
     * Returns the int level, not a TaskPriority or Priority, and build() converts it.
     */
    int getPriority() {
        return priority;
    }

    int getTaskQueueMaxSize() {
	    return taskQueueMaxSize;
    }

    int getMaxThreadNum() {
	    return maxThreadNum;
    }

    ExtThreadStrategy getExtStrategy() {
	    return extStrategy;
    }
    
    /**
     * Creates a new library TaskType on every call, so two calls on the same constant return
     * different objects.
     */
    kd.bos.unifiedthreadpool.tasktype.TaskType build() {
    	// The library takes name, priority, limit model, thread cap and queue size, so the thread
    	// cap comes before the queue size, the reverse of this enum's constructor. For
    	// FA_DEPRE_SPLIT this passes "fi.fa.depreSplit", Priority.getByLevel of the second level,
    	// NUMBER, 3 and the clamped queue size.
    	return new kd.bos.unifiedthreadpool.tasktype.TaskType(
            getName(),
    		Priority.getByLevel(getPriority()),
    		ThreadLimitedModel.NUMBER,
    		getMaxThreadNum(),
    		getTaskQueueMaxSize()
    	);
    }
}
