/*
 * Runs a period-close operation over close-entity records and keeps the shared state its
 * validators and later steps need. initialize resolves the book registration info for the business
 * app and creates the lock lists and the org/book-type CloseData table, which addDefaultValidator
 * hands to the validators. Validation is split into a pass before the transaction and, optionally,
 * a pass inside it through executeOperate. The transaction then runs the base operation, moves
 * each successful book to its next period (or deletes its GL opened-period row) and, for ar/ap,
 * enables reconciliation snapshots. Afterwards the results go to bd_closecheckitem and the app
 * log, and release frees both kinds of lock.
 */
package kd.bos.ext.fi.operation.closeperiod;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfoAccessor;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultCollector;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultServiceHelper;
import kd.bos.ext.fi.operation.closeperiod.validator.AbstractClosePeriodValidator;
import kd.bos.ext.fi.operation.closeperiod.validator.BookInitialize;
import kd.bos.ext.fi.operation.closeperiod.validator.ClosePeriodCheckItemValidator;
import kd.bos.ext.fi.operation.closeperiod.validator.ClosePeriodLockValidator;
import kd.bos.ext.fi.operation.closeperiod.validator.ClosePeriodShareLockValidator;
import kd.bos.ext.fi.operation.closeperiod.validator.DefaultValidatorResultCollector;
import kd.bos.ext.fi.operation.closeperiod.validator.IntellCheckValidator;
import kd.bos.ext.fi.operation.closeperiod.validator.ReachPeriodValidator;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.service.operation.validate.ValidationService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * Operation service for closing a period. The validators and the transaction, log and release
 * steps all work on the same per-instance state, so an instance serves one operation run.
 */
public class ClosePeriodService extends EntityOperateService {
    private static final Log LOG = LogFactory.getLog(ClosePeriodService.class);

    // 关账准备
    private BookRegisterInfo bookRegisterInfo;
    private BookRegisterInfoAccessor bookRegisterInfoAccessor;
    /**
     * Passed to ClosePeriodLockValidator. releaseCloseLock turns each element into a mutex release
     * request and then empties the list.
     */
    private List<String> lockedDataList;
    /**
     * Passed to ClosePeriodShareLockValidator. releaseShareLock closes each result and then
     * empties the list.
     */
    private List<ShareLockResult> shareLockResults;
    /**
     * Keyed by close org id (row) and book type id (column). The transaction, reconciliation, log
     * and persist steps look up each book's CloseData here by the same two ids.
     */
    private Table<Long, Long, CloseData> closeDataTable;
    /**
     * Set when the service is constructed, so every bd_closecheckitem record from this run gets
     * the same start time.
     */
    private Date startTime = new Date();

    /**
     * Initialize ClosePeriodService.
     *
     * @param entityType    EntityType
     * @param operationKey  operation key
     * @param dataEntities  original entity data
     */
    @Override
    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
        super.initialize(entityType, operationKey, dataEntities);

        // The app number is taken from the operation option, with the entity's own biz app number
        // as the fallback. Every later step depends on this registration info, so initialize must
        // run before them.
        bookRegisterInfo = BookRegisterService.queryByBizApp(
                ClosePeriodOption.getBizAppNumber(getOption(), billEntityType.getBizAppNumber()));
        bookRegisterInfoAccessor = new BookRegisterInfoAccessor(bookRegisterInfo);

        lockedDataList = new ArrayList<>(10);
        shareLockResults = new ArrayList<>(10);
        closeDataTable = HashBasedTable.create();

        // 传入上一次缓存键，并清空缓存
        String closeCacheKey = getOption().getVariableValue("closeCacheKey", "");
        if (StringUtils.isNotEmpty(closeCacheKey)) {
            ClosePeriodResultServiceHelper.clear(closeCacheKey);
        }
    }

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);
        // Loads the org and optional book-type fields of the close entity, so the accessor can
        // read close org and book type ids from the loaded books.
        fieldKeys.add(bookRegisterInfo.getOrgFieldOnCloseEntity());
        bookRegisterInfoAccessor.tryGetBookTypeFieldOnCloseEntity().ifPresent(fieldKeys::add);
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        super.addDefaultValidator(validators);

        // Validators are appended in this order after the base ones. The lists and table passed in
        // are the same instances this service later reads and releases.
        validators.add(new DefaultValidatorResultCollector());
        validators.add(new ClosePeriodLockValidator(lockedDataList));
        validators.add(new ClosePeriodShareLockValidator(shareLockResults));
        validators.add(new BookInitialize(closeDataTable));
        validators.add(new ReachPeriodValidator(closeDataTable));

        // These two validators get the shared close-data table. Whether they run before or inside
        // the transaction is decided by the flag below.
        List<AbstractClosePeriodValidator> nonBlockingValidators = Arrays.asList(
            new IntellCheckValidator(closeDataTable),
            new ClosePeriodCheckItemValidator(closeDataTable));
        // When validation is not done before the transaction, both are marked to run in TX.
        // ClosePeriodValidationService then leaves them out of the first pass and runs only them
        // during executeOperate.
        if (!bookRegisterInfo.isValidateBeforeTX()) {
            nonBlockingValidators.forEach(x -> x.setRunInTX(true));
        }
        validators.addAll(nonBlockingValidators);

        LOG.info("ClosePeriodService validate run before TX: {}, validators: {}. ",
                bookRegisterInfo.isValidateBeforeTX(),
                validators.stream().map(x -> x.getClass().getSimpleName()).collect(Collectors.joining(",")));
    }

    @Override
    public OperationResult excute(DynamicObject[] dataEntities) throws Exception {
        // Timing and book count are taken before the operation so the finally block can report
        // them on both success and failure. A null array counts as 0 books.
        long metricStartTime = System.currentTimeMillis();
        int bookCount = dataEntities == null ? 0 : dataEntities.length;
        try (TraceSpan span = Tracer.create("ClosePeriod", "excute")) {
            OperationResult result = super.excute(dataEntities);
            // The bd_closecheckitem log is written only when the base operation returns normally.
            // persistClosePeriodLog catches its own exceptions, so it cannot replace the result.
            persistClosePeriodLog(dataEntities);
            return result;
        } catch (KDBizException e) {
            // On a business exception, every data entity is recorded in the result collector as a
            // failed check item carrying the exception message, and then the exception is rethrown
            // unchanged.
            try (ClosePeriodResultCollector collector =
                         new ClosePeriodResultCollector(getOption(), ClosePeriodOption.getCloseEventId(getOption()))) {
                for (DynamicObject dataEntity : dataEntities) {
                    collector.collect(bookRegisterInfoAccessor.getCloseOrgId(dataEntity),
                            bookRegisterInfoAccessor.getCloseBookTypeId(dataEntity),
                            CloseCheckItemResult.buildFailed(e.getMessage(), e.getMessage()));
                }
            }
            throw e;
        } finally {
            long cost = System.currentTimeMillis() - metricStartTime;
            LOG.info("ClosePeriodService.excute cost: {}ms, bookCount: {}.", cost, bookCount);
            // Metrics are recorded after every outcome. recordCloseMetrics catches all Throwables,
            // so a metrics failure cannot mask the operation's result or exception.
            recordCloseMetrics(cost, bookCount);
        }
    }

    /**
     * Sends one gl_closeperiod metric point with the elapsed milliseconds and the data count as
     * labels. For example, a 350 ms run over 4 books sends cost=350 and dataCount=4.
     */
    private void recordCloseMetrics(long cost, int bookCount) {
        try {
            Map<String, String> labels = new HashMap<>(2);
            labels.put("cost", String.valueOf(cost));
            labels.put("dataCount", String.valueOf(bookCount));
            BizMetricsServiceHelper.bizMetrics("gl_closeperiod", new Date(), labels, 1.0);
        } catch (Throwable e) {
            LOG.warn("Failed to record close period metrics.", e);
        }
    }

    @Override
    protected void callOperationTransaction(DynamicObject[] books) throws Exception {
        // The transaction is named after the entity and operation key. The base transaction work,
        // the period advance and the reconciliation call all share it, so any failure in them
        // rolls back all three.
        try (TXHandle handle = TX.required(billEntityType.getName() + "." + operationKey)) {
            try {
                // The listener runs whether the transaction commits or rolls back. For gl it drops
                // the cached opened-period and account-book data, so later reads do not use values
                // that this close may have changed.
                TX.addCommitListener(new CommitListener() {
                    public void onEnded(boolean rollbacked) {
                        if ("gl".equalsIgnoreCase(bookRegisterInfo.getBizApp())) {
                            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("gl_openedperiod"));
                            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("gl_accountbook"));
                        }
                    }
                });

                super.callOperationTransaction(books);
                // Must run after the base transaction work, because it reads the errors collected
                // so far to skip failed books and to set the overall success flag.
                updateCurPeriodIdToNext(books);
                invokeReconService(books);
            } catch (Throwable e) {
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * For ar and ap only, and only when the snapshot parameter type exists, sends the org, book
     * and close period of every non-failed book to the reconciliation service's enableSnapShot.
     * Other apps return without doing anything.
     */
    protected void invokeReconService(DynamicObject[] books) {
        // 应收的时候判断一下是否启用了快照
        if ("ar".equals(bookRegisterInfo.getBizApp()) || "ap".equals(bookRegisterInfo.getBizApp())) {
            boolean existsFrmSnapshot = FiBillParamUtil.existsParamType("1VUEMJU4W57X", "balance_from_snapshot");
            if (!existsFrmSnapshot) return;
            Set<Object> failedIds = getFailedIds();
            // The three lists are parallel: index i of each belongs to the same book. For example,
            // books 101 and 102 with 102 failed give one-element lists holding 101's org, book id
            // and close period.
            List<Long> orgList = new ArrayList<>(books.length);
            List<Long> bookIdList = new ArrayList<>(books.length);
            List<Long> periodList = new ArrayList<>(books.length);
            for (DynamicObject book : books) {
                // 跳过失败的关账类型
                if (failedIds.contains(book.getPkValue())) {
                    continue;
                }
                long orgId = bookRegisterInfoAccessor.getCloseOrgId(book);
                long bookTypeId = bookRegisterInfoAccessor.getCloseBookTypeId(book);
                long bookId;
                if ("ar".equals(bookRegisterInfo.getBizApp())) {
                    QFilter filter = new QFilter(bookRegisterInfo.getOrgFieldOnBookEntity(), "=", orgId)
                            .and(new QFilter(bookRegisterInfo.getBookTypeFieldOnBookEntity(), "=", bookTypeId));
                    // For ar, the book id is the first ar_policy key matching the close org and
                    // book type (at most one row is fetched), or 0 if none exists.
                    List<Object> arPolicyIds = QueryServiceHelper.queryPrimaryKeys("ar_policy", filter.toArray(), null, 1);
                    bookId = arPolicyIds.size() > 0 ? (Long) arPolicyIds.get(0) : 0;
                } else {
                    // 非ar场景传递bookId参数
                    // 如果bookEntityId为空，bookId传0
                    if (StringUtils.isEmpty(bookRegisterInfo.getBookEntityId())) {
                        bookId = 0;
                    } else {
                        // 如果bookEntityId不为空，取关账entity的主键作为bookId
                        bookId = (long) book.getPkValue();
                    }
                }
                CloseData closeData = closeDataTable.get(orgId, bookTypeId);
                orgList.add(orgId);
                bookIdList.add(bookId);
                // A book that reaches this point must have a CloseData entry. A missing entry
                // throws here and the whole transaction rolls back.
                periodList.add(Objects.requireNonNull(closeData).getClosePeriodId());
            }
            // No service call is made when every book failed, because all three lists are then
            // empty.
            if (!orgList.isEmpty()) {
                Map<String, Object> paramMap = new HashMap<>(6);
                paramMap.put("appId", BizAppServiceHelp.getAppIdByAppNumber(bookRegisterInfo.getBizApp()));
                paramMap.put("bizOrgId", orgList);
                paramMap.put("bizBookId", bookIdList);
                paramMap.put("periodId", periodList);
                DispatchServiceHelper.invokeBizService("fi", "frm",
                        "ReconciliationService", "enableSnapShot", new Object[]{paramMap});
            }
        }
    }

    /**
     * Only these apps have their current period advanced or their opened-period rows deleted after
     * a close.
     */
    private static final Set<String> UPDATE_PERIOD_APPS = ImmutableSet.of("gl", "fa", "ar", "ap");
    private static final String BD_CLOSECHECKITEM = "bd_closecheckitem";
    /**
     * Maximum length of the joined error text stored per book in bd_closecheckitem.
     */
    private static final int ERROR_INFO_MAX_LEN = 120;

    /**
     * Collects the primary keys of every error or validation info, except OperateErrorInfo entries
     * whose code equals SUGGESTION_0001 (case-insensitive). Suggestions therefore do not make a
     * book count as failed. A book with both a suggestion and a real error still counts as failed.
     */
    private Set<Object> getFailedIds() {
        return getOperationResult().getAllErrorOrValidateInfo()
                .stream().filter(x -> !(x instanceof OperateErrorInfo) ||
                        !AbstractClosePeriodValidator.ClosePeriodErrorCode.SUGGESTION_0001.name()
                                .equalsIgnoreCase(((OperateErrorInfo) x).getErrorCode()))
                .map(IOperateInfo::getPkValue).collect(Collectors.toSet());
    }

    /**
     * Moves each successful book forward within the current transaction. GL opened-period books
     * have their row for the closed period deleted, and all others get curperiod set to the next
     * period id. Failed books are left unchanged.
     */
    private void updateCurPeriodIdToNext(DynamicObject[] books) {
        // 获取删除的数据
        // 获取更新的数据
        Set<Object> failedIds = getFailedIds();
        // One failed book marks the whole result unsuccessful. This happens before the app check,
        // so it applies to every app.
        if (!failedIds.isEmpty()) {
            getOperationResult().setSuccess(false);
        }

        String bizApp = bookRegisterInfo.getBizApp();
        if (!UPDATE_PERIOD_APPS.contains(bizApp)) {
            return;
        }
        List<Object[]> openedPeriodDeleteParams = new ArrayList<>(books.length);
        Map<Long, Long> curPeriodIdUpdateMap = new HashMap<>(books.length);
        for (DynamicObject book : books) {
            // 跳过失败的关账类型
            if (failedIds.contains(book.getPkValue())) {
                continue;
            }
            long orgId = bookRegisterInfoAccessor.getCloseOrgId(book);
            long bookTypeId = bookRegisterInfoAccessor.getCloseBookTypeId(book);
            CloseData closeData = closeDataTable.get(orgId, bookTypeId);
            // The CloseData flag picks the path: the delete branch keys rows on org, book type and
            // closed period, and the update branch keys the close-entity id to the next period id.
            if (Objects.requireNonNull(closeData).isGLOpenedPeriod) {
                openedPeriodDeleteParams.add(new Object[]{orgId, bookTypeId, closeData.getClosePeriodId()});
            } else {
                curPeriodIdUpdateMap.put(book.getLong("id"), closeData.getNextPeriodId());
            }
        }

        // 执行删除
        if (CollectionUtils.isNotEmpty(openedPeriodDeleteParams)) {
            // Runs one batched delete on the fi route, one parameter row per GL opened-period
            // book.
            DB.executeBatch(DBRoute.of("fi"),
                    "delete from t_gl_openedperiod where forgid = ? and fbooktypeid = ? and fperiodid = ?",
                    openedPeriodDeleteParams);
        }
        // 执行更新
        if (!curPeriodIdUpdateMap.isEmpty()) {
            // Reloads the books as the close entity type and saves them, so curperiod is written
            // through the normal save path rather than by direct SQL.
            DynamicObject[] bookDyns = BusinessDataServiceHelper.load(curPeriodIdUpdateMap.keySet().toArray(),
                    (DynamicObjectType) EntityMetadataCache.getDataEntityType(bookRegisterInfo.getCloseEntityOfCloseOp()));
            for (DynamicObject bookDyn : bookDyns) {
                bookDyn.set("curperiod", curPeriodIdUpdateMap.get(bookDyn.getLong("id")));
            }
            SaveServiceHelper.save(bookDyns);
        }
    }

    @Override
    protected void executeOperate(DynamicObject[] books) {
        // Replaces the base operation step with the in-transaction validation pass. The period
        // changes themselves are made afterwards in callOperationTransaction.
        validateInTx(books);
    }

    /**
     * Runs the validators marked run-in-TX against the transaction's books, and only when
     * validation is not configured to run entirely before the transaction.
     */
    private void validateInTx(DynamicObject[] books) {
        if (!bookRegisterInfo.isValidateBeforeTX()) {
            // mark is in TX.
            try (ClosePeriodContext closePeriodContext = ClosePeriodContext.create()) {
                closePeriodContext.setValidateInTX(true);
                // Validation runs over the data entities set here, so the in-TX pass checks the
                // books handed to this transaction step.
                setDataEntities(books);

                super.validate();
            }
        }
    }

    @Override
    protected ValidationService createValidationService() {
        // Supplies the split-aware validation service and gives it this operation's result, so it
        // can add validator suggestions there.
        return new ClosePeriodValidationService(getOperationResult());
    }

    /**
     * Validation service that runs only the validators belonging to the current pass, before or
     * inside the transaction. Without the split, the same plugin validators would run twice.
     */
    private static class ClosePeriodValidationService extends ValidationService {
        private final OperationResult operationResult;

        private ClosePeriodValidationService(OperationResult operationResult) {
            this.operationResult = operationResult;
        }

        @Override
        public ValidateResultCollection validate(ValidateContext validateContext) {
            List<AbstractValidator> validators = getValidators();
            List<AbstractValidator> originalValidators = new ArrayList<>(validators);
            // 提交事务前执行与事务中执行拆分, 防止插件的validator多次执行
            ClosePeriodContext closePeriodContext = ClosePeriodContext.get();
            // With no context, or a context not marked in-TX, this is the pre-transaction pass.
            boolean validateInTX = closePeriodContext != null && closePeriodContext.isValidateInTX();
            // In the in-TX pass, only close-period validators marked run-in-TX remain. In the
            // other pass, every validator remains except those.
            if (validateInTX) {
                validators.removeIf(x -> !(x instanceof AbstractClosePeriodValidator) ||
                        !((AbstractClosePeriodValidator) x).isRunInTX());
            } else {
                validators.removeIf(x -> x instanceof AbstractClosePeriodValidator &&
                        ((AbstractClosePeriodValidator) x).isRunInTX());
            }

            ValidateResultCollection validateResultCollection = super.validate(validateContext);

            // After validation, each remaining close-period validator's suggestions are added to
            // the operation's error list. getFailedIds later excludes those with the suggestion
            // code.
            for (AbstractValidator validator : validators) {
                if (validator instanceof AbstractClosePeriodValidator) {
                    ((AbstractClosePeriodValidator) validator).getSuggestions()
                            .forEach(x -> operationResult.getAllErrorInfo().add(x));
                }
            }

            // The shared validator list is changed in place above, so it is restored to its full
            // original contents for the next pass.
            getValidators().clear();
            getValidators().addAll(originalValidators);

            return validateResultCollection;
        }

    }

    @Override
    protected void release() {
        // Lock release is attempted first, and the finally block makes sure the base release still
        // runs if it throws.
        try {
            releaseCloseLock();
            releaseShareLock();
        } finally {
            super.release();
        }
    }

    /**
     * Releases the close-period mutex locks in one batch. Ids whose release returns false are
     * logged, not thrown, and the list is always cleared, so a second call returns at once.
     */
    private void releaseCloseLock() {
        if (CollectionUtils.isEmpty(lockedDataList)) {
            return;
        }

        List<Map<String, Object>> releaseParamList = lockedDataList.stream()
                .map(this::buildReleaseParam)
                .collect(Collectors.toList());
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, Boolean> releaseResults = dataMutex.batchRelease(releaseParamList);
            String failedIds = releaseResults.entrySet().stream()
                    .filter(x -> !x.getValue())
                    .map(Map.Entry::getKey)
                    .collect(Collectors.joining(","));
            if (StringUtils.isNotEmpty(failedIds)) {
                LOG.error("ClosePeriod release lock failed, failedIds: {}.", failedIds);
            }
        } catch (IOException e) {
            LOG.error("ClosePeriod release lock failed.", e);
        } finally {
            lockedDataList.clear();
        }
    }

    /**
     * Closes every share lock on its own, so one failing close is logged and does not stop the
     * rest. The list is then cleared.
     */
    private void releaseShareLock() {
        if (CollectionUtils.isEmpty(shareLockResults)) {
            return;
        }

        try {
            for (ShareLockResult shareLockResult : shareLockResults) {
                try {
                    shareLockResult.close();
                } catch (Exception e) {
                    LOG.error("ClosePeriod release share lock failed, key: " + shareLockResult.getKey(), e);
                }
            }
        } finally {
            shareLockResults.clear();
        }
    }

    @SuppressWarnings("AlibabaUndefineMagicConstant")
    private Map<String, Object> buildReleaseParam(Object bookId) {
        Map<String, Object> releaseParam = new HashMap<>(16);
        releaseParam.put("dataObjId", bookId.toString());
        releaseParam.put("dataObjNumber", bookId.toString());
        releaseParam.put("groupId", bookRegisterInfo.getBizApp() + "_closeperiod");
        releaseParam.put("entityKey", bookRegisterInfo.getCloseEntityOfCloseOp());
        releaseParam.put("operationKey", bookRegisterInfo.getCloseOperationKey());

        return releaseParam;
    }

    @Override
    protected void writeLog(OperationResult opResult) {
        boolean cancelWriteLog = opResult.isCancelWriteLog();
        if (cancelWriteLog) {
            this.getOperateLog().info("EntityOperateService.writeLog: isCancelWriteLog");
            return;
        } else {
            this.getOperateLog().info("EntityOperateService.writeLog: begin");
        }

        ILogService logService = ServiceFactory.getService(ILogService.class);

        // 单据编号属性
        IDataEntityProperty billNoProp = null;
        MainOrgProp mainOrgProp = null;
        // The bill-number and main-org properties come from the sub-entity type: for basedata, the
        // number property if one is set and the main org; for bills, the bill-no and main-org
        // properties. For other types both stay null.
        if (subEntityType instanceof BasedataEntityType) {
            BasedataEntityType bdType = (BasedataEntityType) subEntityType;
            if (StringUtils.isNotEmpty(bdType.getNumberProperty())) {
                billNoProp = subEntityType.findProperty(bdType.getNumberProperty());
            }
            mainOrgProp = bdType.getMainOrgProperty();
        } else if (subEntityType instanceof BillEntityType) {
            billNoProp = subEntityType.findProperty(((BillEntityType) subEntityType).getBillNo());
            mainOrgProp = ((BillEntityType) subEntityType).getMainOrgProperty();
        }

        List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();
        List<AppLogInfo> appLogInfoList = new ArrayList<>(10);
        Set<Long> errorIds = new HashSet<>();
        // 查询bll
        if (!errorInfos.isEmpty()) {
            // Error infos carry only primary keys, so the extended data entities are indexed by id
            // to find each error's record for its org and book type name.
            ExtendedDataEntity[] billDataEntitys = this.getExtendDataEntitySet().FindByEntityKey(subEntityType.getName());
            Map<Object, DynamicObject> map = new HashMap<>(billDataEntitys.length);
            for (ExtendedDataEntity dataEntity : billDataEntitys) {
                map.put(dataEntity.getDataEntity().get("id"), dataEntity.getDataEntity());
            }
            for (IOperateInfo errorInfo : errorInfos) {
                Long mainOrgId = 0L;
                DynamicObject billObj = map.get(errorInfo.getPkValue());
                if (mainOrgProp != null) {
                    Object value = mainOrgProp.getValue(billObj);
                    if (value instanceof DynamicObject) {
                        DynamicObject mainOrg = (DynamicObject) value;
                        mainOrgId = (Long) mainOrg.getPkValue();
                    }
                }
                String msg = errorInfo.getMessage();
                // Errors with empty messages are skipped. Each logged error gets the book type
                // name prefixed where it applies, and its id is recorded so the success loop below
                // does not log that book again.
                if (!StringUtils.isEmpty(msg)) {
                    String message = appendBookTypeName(msg, billObj);
                    AppLogInfo logInfo = buildLogInfo(message, mainOrgId);
                    appLogInfoList.add(logInfo);
                    errorIds.add(billObj.getLong("id"));
                }
            }
        }

        // Gathers every closed and next period id from the close-data table, drops nulls and
        // duplicates, and loads them from cache in one call for name lookup.
        Object[] periodIds = closeDataTable.values().stream()
                .flatMap(x -> Stream.of(x.getClosePeriodId(), x.getNextPeriodId()))
                .filter(Objects::nonNull)
                .distinct().toArray();
        Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache(
                periodIds, "bd_period");

        // 查询出成功的bll
        for (DynamicObject successObj : getSuccessDataEntities()) {
            if (errorIds.contains(successObj.getLong("id"))) {
                continue;
            }

            // 查找关账信息
            long orgId = bookRegisterInfoAccessor.getCloseOrgId(successObj);
            long bookTypeId = bookRegisterInfoAccessor.getCloseBookTypeId(successObj);
            CloseData closeData = closeDataTable.get(orgId, bookTypeId);
            Long closePeriodId = Objects.requireNonNull(closeData).getClosePeriodId();
            Long nextPeriodId = closeData.getNextPeriodId();

            DynamicObject closePeriod = periodMap.get(closePeriodId);
            DynamicObject nextPeriod = periodMap.get(nextPeriodId);
            // A period that is missing from the cache, or has no id, gives an empty name in the
            // message.
            String closePeriodName = closePeriod == null ? "" : closePeriod.getString("name");
            String nextPeriodName = nextPeriod == null ? "" : nextPeriod.getString("name");
            String msg;
            // A success entity that still has a non-suggestion error is logged with the short
            // failure message. Otherwise the message includes the bill number when it is not
            // blank.
            if (!getFailedIds().contains(successObj.getPkValue())) {
                String billNo = billNoProp == null ? "" : (String) billNoProp.getValue(successObj);
                if (StringUtils.isBlank(billNo)) {
                    // “{0}”成功，操作前期间: “{1}”，操作后期间: “{2}”。
                    msg = String.format(ResManager.loadKDString("“%1$s”成功，操作前期间: “%2$s”，操作后期间: “%3$s”。",
                            "ClosePeriodService_0", "bos-ext-fi"),
                            getOpName(), closePeriodName, nextPeriodName);
                } else {
                    msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”成功，操作前期间:“%3$s” ，操作后期间: “%4$s”。",
                            "ClosePeriodService_1", "bos-ext-fi"),
                            billNo, getOpName(), closePeriodName, nextPeriodName);
                }
            } else {
                // {0}失败
                msg = String.format(ResManager.loadKDString("%s失败", "ClosePeriodService_2", "bos-ext-fi"), getOpName());
            }

            // 获取单据的财务组织主键
            Long mainOrgId = 0L;
            // The main org id stays 0 unless the main-org property is present and holds an org
            // object.
            if (mainOrgProp != null) {
                Object value = mainOrgProp.getValue(successObj);
                if (value instanceof DynamicObject) {
                    DynamicObject mainOrg = (DynamicObject) value;
                    mainOrgId = (Long) mainOrg.getPkValue();
                }
            }

            AppLogInfo logInfo = buildLogInfo(msg, mainOrgId);
            appLogInfoList.add(logInfo);
        }

        if (!appLogInfoList.isEmpty()) {
            logService.addBatchLog(appLogInfoList);
        }
        // Marks the log as written, so the base flow and any repeat call skip it.
        opResult.setCancelWriteLog(true);
        this.getOperateLog().info("EntityOperateService.writeLog: end");
    }

    /**
     * 将关账日志和检查项写入业务数据 bd_closecheckitem
     *
     */
    private void persistClosePeriodLog(DynamicObject[] books) {
        try {
            String bizApp = bookRegisterInfo.getBizApp();
            // 关账应用
            String bizAppId = BizAppServiceHelp.getAppIdByAppNumber(bizApp);
            // 缓存中获取检查项
            String closeCacheKey = getOption().getVariableValue("closeCacheKey", "");
            List<CloseCheckItemResult> checkItems = new ArrayList<>();
            if (StringUtils.isNotEmpty(closeCacheKey)) {
                checkItems = ClosePeriodResultServiceHelper.getResults(closeCacheKey);
            }

            // 从操作结果中提取失败原因，按 pkValue 建立映射
            Map<Object, String> errorInfoByPk = getOperationResult().getAllErrorOrValidateInfo()
                    .stream()
                    .filter(info -> StringUtils.isNotEmpty(info.getMessage()))
                    .collect(Collectors.groupingBy(
                            IOperateInfo::getPkValue,
                            Collectors.collectingAndThen(
                                    Collectors.mapping(IOperateInfo::getMessage, Collectors.joining("; ")),
                                    msg -> msg.length() > ERROR_INFO_MAX_LEN
                                            ? msg.substring(0, ERROR_INFO_MAX_LEN)
                                            : msg)));

            String closeUserId = RequestContext.get().getCurrUserId() + "";
            Set<Object> failedIds = getFailedIds();
            List<ClosePeriodLogEntry> entryList = new ArrayList<>();

            // 收集每个 book 对应的 closeResult、errorInfo
            for (DynamicObject book : books) {
                long orgId = bookRegisterInfoAccessor.getCloseOrgId(book);
                long bookTypeId = bookRegisterInfoAccessor.getCloseBookTypeId(book);
                CloseData closeData = closeDataTable.get(orgId, bookTypeId);
                // Books with no close data in the table are left out of the log.
                if (closeData == null) {
                    continue;
                }
                boolean failed = failedIds.contains(book.getPkValue());
                String closeResult = failed ? "3" : "2";
                // Only failed books carry error text. It is empty when the failure had no message.
                String errorInfo = failed ? errorInfoByPk.getOrDefault(book.getPkValue(), "") : "";

                entryList.add(new ClosePeriodLogEntry(orgId, bookTypeId,
                        closeData.getClosePeriodId(), closeResult, errorInfo, book.getLong("id")));
            }

            if (entryList.isEmpty()) {
                return;
            }

            String subsysformnum = bookRegisterInfo.getCloseEntityOfCloseOp();
            batchSaveClosePeriodLog(bizAppId, subsysformnum, closeUserId, entryList, checkItems);
        } catch (Exception e) {
            LOG.error("ClosePeriodService persistClosePeriodLog error.", e);
        }
    }

    /**
     * 批量插入关账日志主表和子表检查项信息
     * @param bizAppId 应用 ID
     * @param subsysformnum 关账实体标识
     * @param closeUserId 操作人 ID
     * @param entryList 关账日志条目列表
     * @param checkItems 关账检查项列表
     */
    private void batchSaveClosePeriodLog(String bizAppId, String subsysformnum, String closeUserId,
                                         List<ClosePeriodLogEntry> entryList, List<CloseCheckItemResult> checkItems) {
        // Uses a new transaction of its own, so these log records commit or roll back apart from
        // any surrounding transaction. A failure rolls back only this batch and is logged.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                List<DynamicObject> logObjList = new ArrayList<>(entryList.size());
                for (ClosePeriodLogEntry entry : entryList) {
                    DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject(BD_CLOSECHECKITEM);
                    logObj.set("company", entry.orgId);
                    logObj.set("booktypeid", String.valueOf(entry.bookTypeId));
                    logObj.set("bizapp", bizAppId);
                    logObj.set("period", entry.periodId);
                    logObj.set("subsysformnum", subsysformnum);
                    logObj.set("closeresult", entry.closeResult);
                    logObj.set("closeuser", closeUserId);
                    // All records share the service's start time, while the end time is taken as
                    // each record is built.
                    logObj.set("starttime", startTime);
                    logObj.set("endtime", new Date());
                    logObj.set("accountbooks", String.valueOf(entry.accountBooksId));
                    logObj.set("optype", "1");

                    // Error text is stored only for failed records and only when it is not empty.
                    if ("3".equals(entry.closeResult) && StringUtils.isNotEmpty(entry.errorInfo)) {
                        logObj.set("errorinfo", entry.errorInfo);
                    }

                    // 批量插入子表
                    if (!CollectionUtils.isEmpty(checkItems)) {
                        DynamicObjectCollection entryCollection = logObj.getDynamicObjectCollection("entryentity");
                        for (CloseCheckItemResult item : checkItems) {
                            if (item.getOrgId() != entry.orgId || item.getBookTypeId() != entry.bookTypeId) {
                                continue;
                            }
                            DynamicObject entryObj = entryCollection.addNew();
                            entryObj.set("checkitem", item.getCheckItem());
                            entryObj.set("checkstate", item.getCheckState());
                            // Check-item messages are cut to 500 characters before they are
                            // stored.
                            entryObj.set("message", truncate(item.getMessage(), 500));
                            entryObj.set("formnumber", item.getFormNumber());
                            entryObj.set("formquery", item.getFormQuery());
                            entryObj.set("menuid", item.getMenuId());
                        }
                    }
                    logObjList.add(logObj);
                }
                // All records are saved in one call within the new transaction.
                SaveServiceHelper.save(logObjList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                handle.markRollback();
                LOG.error("ClosePeriodService batchSaveClosePeriodLog error. bizAppId={}", bizAppId, e);
            }
        }
    }

    /**
     * 关账日志条目，用于批量写入时传递每条 book 的处理结果
     */
    private static class ClosePeriodLogEntry {
        /**
         * Immutable carrier for one book's close outcome. accountBooksId is the close-entity
         * record id and is stored as a string in the log.
         */
        final long orgId;
        final long bookTypeId;
        final Long periodId;
        final String closeResult;
        final String errorInfo;
        final long accountBooksId;

        ClosePeriodLogEntry(long orgId, long bookTypeId, Long periodId, String closeResult,
                            String errorInfo, long accountBooksId) {
            this.orgId = orgId;
            this.bookTypeId = bookTypeId;
            this.periodId = periodId;
            this.closeResult = closeResult;
            this.errorInfo = errorInfo;
            this.accountBooksId = accountBooksId;
        }
    }

    /**
     * Returns the string unchanged when it is null or within the limit. Otherwise it keeps the
     * first maxLen characters, so 600 characters with a limit of 500 keep the first 500.
     */
    private static String truncate(String str, int maxLen) {
        if (str != null && str.length() > maxLen) {
            return str.substring(0, maxLen);
        }
        return str;
    }

    /**
     * When the close entity has a book type field, the message is prefixed with that book type's
     * name and ": ". Otherwise it is returned as is.
     */
    private String appendBookTypeName(String message, DynamicObject billObj) {
        if (bookRegisterInfoAccessor.isBookTypeOnCloseEntity()) {
            return billObj.getString(bookRegisterInfo.getBookTypeFieldOnCloseEntity() + ".name")
                    + ": " + message;
        }

        return message;
    }

    /**
     * Per org/book-type close state. The close period starts as the book's current period, the
     * next period stays null until set, and the GL opened-period flag picks the row-delete path
     * over the curperiod update.
     */
    public static class CloseData {
        private final BookVO bookVO;
        private Long closePeriodId;
        private Long nextPeriodId;
        private boolean isGLOpenedPeriod = false;

        public CloseData(BookVO bookVO) {
            this.bookVO = bookVO;
            // The closed period defaults to the book's current period at creation. The setter can
            // replace it later.
            this.closePeriodId = bookVO.getCurPeriodId();
        }

        public BookVO getBookVO() {
            return bookVO;
        }

        public Long getClosePeriodId() {
            return closePeriodId;
        }

        public void setClosePeriodId(Long closePeriodId) {
            this.closePeriodId = closePeriodId;
        }

        public Long getNextPeriodId() {
            return nextPeriodId;
        }

        public void setNextPeriodId(Long nextPeriodId) {
            this.nextPeriodId = nextPeriodId;
        }

        public boolean isGLOpenedPeriod() {
            return isGLOpenedPeriod;
        }

        /**
         * When true, updateCurPeriodIdToNext deletes the opened-period row for this close rather
         * than advancing curperiod.
         */
        public void setGLOpenedPeriod(boolean isGLOpenedPeriod) {
            this.isGLOpenedPeriod = isGLOpenedPeriod;
        }
    }
}
