/*
 * Reopens periods for account books of the business application resolved in initialize, running as
 * a framework entity operation. initialize builds the register info, the lock list and
 * closeDataTable, and hands the list and table to AntiClosePeriodValidator. saveAntiClosePeriodLog
 * later reads the table, and release closes the locks. For ar and ap apps with the snapshot
 * parameter, the operation transaction also asks the reconciliation service to disable snapshots,
 * and a failure rolls everything back. After a normal excute, one bd_closecheckitem row is written
 * per reopened period in a separate transaction. writeLog replaces the framework log for
 * single-entity runs.
 */
package kd.bos.ext.fi.operation.closeperiod;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfoAccessor;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.ext.fi.operation.closeperiod.validator.AntiClosePeriodValidator;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 反关账服务
 */
public class AntiClosePeriodService extends EntityOperateService
{

    private static final Log LOG = LogFactory.getLog(AntiClosePeriodService.class);

    // 结账校验项
    private static final String BD_CLOSECHECKITEM = "bd_closecheckitem";

    /**
     * Supplies the org and book-type field names and the app number. preparePropertys and
     * addDefaultValidator dereference it, so initialize must run before them.
     */
    private BookRegisterInfo bookRegisterInfo;

    private BookRegisterInfoAccessor bookRegisterInfoAccessor;

    /**
     * The same list instance is handed to the validator. release closes every entry and then
     * empties it.
     */
    private List<ShareLockResult> shareLockResults;

    /** 核算组织-账簿类型：关账数据 */
    private Table<Long, Long, ClosePeriodService.CloseData> closeDataTable;

    /**
     * Set when the service object is created. Every log row written by batchSaveAntiClosePeriodLog
     * reuses it as starttime.
     */
    private Date startTime = new Date();

    @Override
    public void initialize(MainEntityType entityType, String operationKey,
            DynamicObject[] dataEntities)
    {
        super.initialize(entityType, operationKey, dataEntities);
        bookRegisterInfo = BookRegisterService
                .queryByBizApp(ClosePeriodOption.getBizAppNumber(getOption(),
                        billEntityType.getBizAppNumber()));
        bookRegisterInfoAccessor = new BookRegisterInfoAccessor(bookRegisterInfo);
        shareLockResults = new ArrayList<>(10);
        // An empty table shared with the validator and keyed by org id and book type id.
        // saveAntiClosePeriodLog reads the close period for each book from it.
        closeDataTable = HashBasedTable.create();
    }

    /**
     * 查询字段
     */
    @Override
    protected void preparePropertys(List<String> fieldKeys)
    {
        // The loaded books must carry the org field and, when configured, the book-type field.
        // getCloseOrgId and saveAntiClosePeriodLog read these from the entities.
        super.preparePropertys(fieldKeys);
        // 核算组织 id
        fieldKeys.add(bookRegisterInfo.getOrgFieldOnCloseEntity());
        // 账簿类型
        String bookTypeField = bookRegisterInfo.getBookTypeFieldOnCloseEntity();
        if (StringUtils.isNotEmpty(bookTypeField))
        {
            fieldKeys.add(bookTypeField);
        }
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators)
    {
        super.addDefaultValidator(validators);
        // 反关账校验
        validators.add(new AntiClosePeriodValidator(bookRegisterInfo, shareLockResults,
                closeDataTable));
    }

    /**
     * No per-entity work is done in this hook.
     */
    protected void executeOperate(DynamicObject[] dataEntities)
    {

    }

    @Override
    public OperationResult excute(DynamicObject[] dataEntities) throws Exception
    {
        try
        {
            // The period log is written only after super.excute returns normally. The catch
            // rethrows, so an exception skips the log entirely.
            OperationResult result = super.excute(dataEntities);
            saveAntiClosePeriodLog(dataEntities);
            return result;
        }
        catch (Exception e)
        {
            // 抛出异常不记录反关账日志
            throw e;
        }
    }

    @Override
    protected void callOperationTransaction(DynamicObject[] objs) throws Exception
    {
        // The transaction is named "<entity name>.<operation key>". TX.required joins an existing
        // transaction or opens one.
        try (TXHandle txHandle = TX.required(billEntityType.getName() + "." + operationKey))
        {
            try
            {
                // The reconciliation call runs after the framework's transactional work and inside
                // the same transaction. Any exception from either marks rollback, so neither is
                // kept alone.
                super.callOperationTransaction(objs);
                this.invokeReconService(objs);
            }
            catch (Exception e)
            {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    protected void invokeReconService(DynamicObject[] objs)
    {
        // Only the ar and ap apps trigger the snapshot call. Every other app does nothing here.
        if ("ar".equals(bookRegisterInfo.getBizApp()) || "ap".equals(bookRegisterInfo.getBizApp()))
        {
            boolean existsFrmSnapshot = FiBillParamUtil.existsParamType("1VUEMJU4W57X",
                    "balance_from_snapshot");
            // Without the balance_from_snapshot parameter there is no snapshot to disable, so the
            // method returns without calling the service.
            if (!existsFrmSnapshot)
            {
                return;
            }
            // Books with any error or validation info are skipped. orgList and periodList are
            // parallel, so index i pairs the org and the current period of the same book.
            Set<Object> failedIds = getFailedIds();
            List<Long> orgList = new ArrayList<>(objs.length);
            List<Long> periodList = new ArrayList<>(objs.length);
            for (DynamicObject book : objs)
            {
                if (!failedIds.contains(book.getPkValue()))
                {
                    long orgId = bookRegisterInfoAccessor.getCloseOrgId(book);
                    // curperiod may be loaded either as a referenced object or as a raw id, and
                    // both forms yield the period id.
                    long curPeriodId = book.get("curperiod") instanceof DynamicObject
                            ? book.getLong("curperiod.id") : book.getLong("curperiod");
                    orgList.add(orgId);
                    periodList.add(curPeriodId);
                }
            }
            Map<String, Object> paramMap = new HashMap<>(6);
            paramMap.put("appId",
                    BizAppServiceHelp.getAppIdByAppNumber(bookRegisterInfo.getBizApp()));
            paramMap.put("bizOrgId", orgList);
            paramMap.put("periodId", periodList);
            @SuppressWarnings("unchecked")
            Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper
                    .invokeBizService("fi", "frm", "ReconciliationService", "disableSnapShot",
                            new Object[] { paramMap });
            boolean success = true;
            String errorMsg = "";
            // A null reply counts as failure with a fixed message. Otherwise the "success" value
            // is parsed with Boolean.valueOf, so only the text "true", in any case, counts as
            // success, and the service's "message" is used on failure.
            if (resultMap == null)
            {
                success = false;
                errorMsg = ResManager.loadKDString("对账快照数据失效失败", "AntiClosePeriodService_1",
                        "bos-ext-fi");
            }
            else
            {
                success = Boolean.valueOf(resultMap.get("success").toString());
                if (!success)
                {
                    errorMsg = (String) resultMap.get("message");
                }
            }
            if (!success)
            {
                // This exception propagates to callOperationTransaction, which marks the
                // transaction for rollback.
                throw new KDBizException(errorMsg);
            }
        }
    }

    @Override
    protected void release()
    {
        try
        {
            // Locks are released first. super.release sits in finally, so it still runs if lock
            // release throws.
            releaseShareLock();
        }
        finally
        {
            super.release();
        }
    }

    private Set<Object> getFailedIds()
    {
        // Collects the primary keys of every entity with error or validation info. Several infos
        // for one entity collapse into one key.
        return getOperationResult().getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue)
                .collect(Collectors.toSet());
    }

    private void releaseShareLock()
    {
        if (CollectionUtils.isEmpty(shareLockResults))
        {
            return;
        }
        try
        {
            for (ShareLockResult shareLockResult : shareLockResults)
            {
                try
                {
                    // Each lock is closed in its own try, so one failing close is logged and the
                    // rest are still closed. The list is cleared in finally either way.
                    shareLockResult.close();
                }
                catch (Exception e)
                {
                    AntiClosePeriodService.LOG.error(
                            "AntiClosePeriod release share lock failed, key: " + shareLockResult.getKey(), e);
                }
            }
        }
        finally
        {
            // 清空引用
            shareLockResults.clear();
        }
    }

    /**
     * 重写新增日志，类似保存按钮的日志
     */
    @Override
    protected void writeLog(OperationResult opResult)
    {
        // For gl_autocloseperiod the method returns before super.writeLog, so no operation log is
        // written from here.
        if ("gl_autocloseperiod".equalsIgnoreCase(getBillEntityType().getName()))
        {
            // 自动关账暂时不输出详细日志
            return;
        }
        ExtendedDataEntity[] billDataEntitys = getExtendDataEntitySet()
                .FindByEntityKey(subEntityType.getName());
        // 如果批量的超过1条，使用框架的写日志，否则使用重写的日志；
        if (billDataEntitys.length > 1)
        {
            super.writeLog(opResult);
            return;
        }
        else
        {
            // 如果是单条，就执行以下代码；
            writeOneLog(opResult);
        }
    }

    /**
     * Writes one log entry per error info, prefixed with the book type name when that name can be
     * found, then handles the success entities. Each entry carries the main org id when one is
     * found, else 0. The method sets the cancel flag at the end so the log is not written twice.
     */
    private void writeOneLog(OperationResult opResult)
    {
        // 如果取消记录日志就不继续执行了
        if (opResult.isCancelWriteLog())
        {
            this.getOperateLog().info("EntityOperateService.writeLog: isCancelWriteLog");
            return;
        }

        // 输出log到kdlog
        this.getOperateLog().info("EntityOperateService.writeLog: begin");

        ILogService logService = ServiceFactory.getService(ILogService.class);

        List<AppLogInfo> appLogInfoList = new ArrayList<>(10);

        // bos的元字段，表示编号
        IDataEntityProperty billNoProp = null;
        // bos的元字段，表示组织
        MainOrgProp mainOrgProp = null;
        // Only basedata and bill entity types provide a number and main-org property. Any other
        // type leaves both null, so messages carry no number and the org id stays 0.
        if (subEntityType instanceof BasedataEntityType)
        {
            BasedataEntityType bdType = (BasedataEntityType) subEntityType;
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(bdType.getNumberProperty()))
            {
                billNoProp = subEntityType.findProperty(bdType.getNumberProperty());
            }
            mainOrgProp = bdType.getMainOrgProperty();
        }
        else if (subEntityType instanceof BillEntityType)
        {
            billNoProp = subEntityType.findProperty(((BillEntityType) subEntityType).getBillNo());
            mainOrgProp = ((BillEntityType) subEntityType).getMainOrgProperty();
        }

        List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();

        appLogInfoList = new ArrayList<>(10);
        Set<Long> errorIds = new HashSet<>();

        if (!errorInfos.isEmpty())
        {
            ExtendedDataEntity[] billDataEntitys = getExtendDataEntitySet()
                    .FindByEntityKey(subEntityType.getName());

            // 利用map，因为errorinfo里只包含id和错误信息
            Map<Object, DynamicObject> map = new HashMap<>(billDataEntitys.length);
            for (ExtendedDataEntity dataEntity : billDataEntitys)
            {
                map.put(dataEntity.getDataEntity().get("id"), dataEntity.getDataEntity());
            }

            for (IOperateInfo errorInfo : errorInfos)
            {
                // 加入组织字段
                Long mainOrgId = 0L;
                DynamicObject billObj = map.get(errorInfo.getPkValue());

                // The org id stays 0 when there is no main-org property, when the bill is not in
                // the map, or when the value is not an object. errorIds only receives bills found
                // here while a main-org property exists.
                if (mainOrgProp != null && billObj != null)
                {
                    Object value = mainOrgProp.getValue(billObj);
                    if (value instanceof DynamicObject)
                    {
                        DynamicObject mainOrg = (DynamicObject) value;
                        mainOrgId = (Long) mainOrg.getPkValue();
                    }
                    errorIds.add(billObj.getLong("id"));
                }

                // billObj may be null here. appendMessage then fails inside its own try and
                // returns the message unchanged.
                String message = appendMessage(errorInfo.getMessage(), billObj);
                // 加入错误信息的日志，一条信息就是一条日志
                AppLogInfo logInfo = buildLogInfo(message, mainOrgId);
                appLogInfoList.add(logInfo);
            }

            if (!appLogInfoList.isEmpty())
            {
                logService.addBatchLog(appLogInfoList);
            }
        }

        for (DynamicObject successObj : getSuccessDataEntities())
        {
            if (errorIds.contains(successObj.get("id")))
            {
                return;
            }
            String msg = "";
            // With no number property, or a blank number, the message is just "<operation name>
            // succeeded". Otherwise it carries the number.
            String billNo = billNoProp == null ? "" : (String) billNoProp.getValue(successObj);
            if (kd.bos.dataentity.utils.StringUtils.isBlank(billNo))
            {
                msg = String.format(ResManager.loadKDString("%s成功", "EntityOperateService_16",
                        "bos-mservice-operation"), getOpName());
            }
            else
            {
                msg = String.format(ResManager.loadKDString("编号%1$s，%2$s成功",
                        "EntityOperateService_17", "bos-mservice-operation"), billNo, getOpName());
            }
            // 加入组织字段
            Long mainOrgId = 0L;
            if (mainOrgProp != null)
            {
                Object value = mainOrgProp.getValue(successObj);
                if (value instanceof DynamicObject)
                {
                    DynamicObject mainOrg = (DynamicObject) value;
                    mainOrgId = (Long) mainOrg.getPkValue();
                }
            }

            // 加入日志
            AppLogInfo logInfo = buildLogInfo(msg, mainOrgId);
            appLogInfoList.add(logInfo);

            if (!appLogInfoList.isEmpty())
            {
                logService.addBatchLog(appLogInfoList);
            }
        }

        // 日志已经处理了此处进行设置
        opResult.setCancelWriteLog(true);
        this.getOperateLog().info("EntityOperateService.writeLog: end");
    }

    /**
     * For each book without errors, this derives the org, the book type (0 when the app has no
     * book-type field) and the current period. It takes the close period from closeDataTable for
     * that org and type, and queues one entry per period in between. Any exception is only logged,
     * so a logging problem never changes the operation result.
     */
    private void saveAntiClosePeriodLog(DynamicObject[] dataEntities)
    {
        try
        {
            String bizApp = bookRegisterInfo.getBizApp();
            String bizAppId = BizAppServiceHelp.getAppIdByAppNumber(bizApp);
            String bookTypeProp = bookRegisterInfo.getBookTypeFieldOnCloseEntity();
            String subsysformnum = bookRegisterInfo.getCloseEntityOfCloseOp();
            Set<Object> failedIds = getFailedIds();

            List<AntiCloseLogEntry> successEntries = new ArrayList<>();

            for (DynamicObject dataEntity : dataEntities)
            {
                if (!failedIds.contains(dataEntity.getPkValue()))
                {
                    long orgId = bookRegisterInfoAccessor.getCloseOrgId(dataEntity);
                    long bookTypeId = 0L;
                    if (StringUtils.isNotEmpty(bookTypeProp))
                    {
                        bookTypeId = dataEntity.get(bookTypeProp) instanceof DynamicObject
                                ? dataEntity.getLong(bookTypeProp + ".id")
                                : dataEntity.getLong(bookTypeProp);
                    }
                    Object curPeriodObj = dataEntity.get("curperiod");
                    long bookCurPeriodId = curPeriodObj instanceof DynamicObject
                            ? ((DynamicObject) curPeriodObj).getLong("id")
                            : dataEntity.getLong("curperiod");
                    // 账簿id
                    long accountBooksId = dataEntity.getLong("id");

                    // 反关账到此账簿当前关账期间: closePeriodId
                    ClosePeriodService.CloseData closeData = closeDataTable.get(orgId, bookTypeId);
                    long closePeriodId = closeData.getClosePeriodId();
                    // Example: a current period of 300000002 and a close period of 300000005 query
                    // bd_period ids from 300000002 up to 300000004. Each id found yields one
                    // entry.
                    List<Long> periodIds = getPeriodIds(bookCurPeriodId, closePeriodId);
                    if (periodIds != null && periodIds.size() > 0)
                    {
                        for (Long pId : periodIds)
                        {
                            successEntries.add(new AntiCloseLogEntry(orgId, bookTypeId, pId, accountBooksId));
                        }
                    }
                }
            }

            if (successEntries.isEmpty())
            {
                return;
            }

            // 批量保存日志
            batchSaveAntiClosePeriodLog(bizAppId, subsysformnum, successEntries);
        }
        catch (Exception e)
        {
            LOG.error("AntiClosePeriodService saveAntiClosePeriodLog error.", e);
        }
    }

    // 期间ID除以此值得到期间类型ID
    private static final Long TYPE_PERIOD_L = 100000000L;

    /**
     * 查询反关账期间, 即: 核算组织, 账簿反关账当前期间~期间列表关账推进期间
     * 
     * @param begin
     *            账簿反关账当前期间
     * @param end
     *            期间列表关账推进期间
     * @return 反关账期间列表
     */
    @SuppressWarnings({ "deprecation", "resource", "unchecked" })
    private List<Long> getPeriodIds(Long begin, Long end)
    {
        // 为0说明关账没有推进, 直接返回(不生成记录)
        if (end == 0)
        {
            // A close period of 0 means closing never advanced, so no periods and no log rows are
            // produced.
            return new ArrayList<>(0);
        }
        // Results are cached per thread under a key built from begin and end. Repeated books with
        // the same pair reuse one query.
        return (List<Long>) ThreadCache.get(String.format("AntiClose_getPeriodIds_start:%s_end:%s",
                begin, end), () ->
                {
                    // The period type is end divided by TYPE_PERIOD_L with long division, for
                    // example 300000005 / 100000000 = 3. Ids are then filtered to begin <= id <
                    // end and ordered by id.
                    List<Long> result = new ArrayList<>();
                    // --过滤条件: 期间类型一致, 期间 >= 关账当前期间, 期间 < 关账推进期间
                    QFilter periodTypeF = new QFilter("periodtype", "=",
                            end / TYPE_PERIOD_L);
                    QFilter beginFilter = new QFilter("id", ">=", begin);
                    QFilter endFilter = new QFilter("id", "<", end);

                    try (DataSet rs = QueryServiceHelper.queryDataSet("AntiClose.getPeriodIds",
                            "bd_period", "id",
                            new QFilter[] { periodTypeF, beginFilter, endFilter }, "id"))
                    {
                        for (Row r : rs)
                        {
                            result.add(r.getLong(0));
                        }
                    }

                    return result;
                }, true);
    }

    /**
     * 反关账日志记录
     */
    private void batchSaveAntiClosePeriodLog(String bizAppId, String subsysformnum, List<AntiCloseLogEntry> successEntries)
    {
        // requiresNew gives the log rows their own transaction, so they commit or roll back apart
        // from the operation. A failure marks rollback and is logged, not thrown.
        try (TXHandle handle = TX.requiresNew())
        {
            try
            {
                Date now = new Date();
                String closeUserId = RequestContext.getOrCreate().getUserId();
                List<DynamicObject> logObjList = new ArrayList<>(successEntries.size());

                for (AntiCloseLogEntry entry : successEntries)
                {
                    DynamicObject logObj = BusinessDataServiceHelper
                            .newDynamicObject(BD_CLOSECHECKITEM);
                    // company and period are stored as longs, while booktypeid and accountbooks
                    // are stored as strings.
                    logObj.set("company", entry.orgId);
                    logObj.set("booktypeid", String.valueOf(entry.bookTypeId));
                    logObj.set("bizapp", bizAppId);
                    logObj.set("period", entry.periodId);
                    logObj.set("subsysformnum", subsysformnum);
                    logObj.set("closeresult", "2");
                    logObj.set("closeuser", closeUserId);
                    // starttime is the service creation time, and endtime is the time this batch
                    // is built, so all rows in one call share both values.
                    logObj.set("starttime", startTime);
                    logObj.set("endtime", now);
                    logObj.set("accountbooks", String.valueOf(entry.accountBooksId));
                    logObj.set("optype", "2");
                    logObjList.add(logObj);
                }

                if (!logObjList.isEmpty())
                {
                    SaveServiceHelper.save(logObjList.toArray(new DynamicObject[0]));
                }
            }
            catch (Exception e)
            {
                handle.markRollback();
                LOG.error("AntiClosePeriodService batchSaveAntiClosePeriodLog error. bizAppId={}",
                        bizAppId, e);
            }
        }
    }

    /**
     * 反关账日志记录内部类
     */
    private static class AntiCloseLogEntry
    {
        /**
         * A record of one reopened period for one book. The fields are final and are set only by
         * the constructor.
         */
        final long orgId;
        final long bookTypeId;
        final long periodId;
        final long accountBooksId;

        AntiCloseLogEntry(long orgId, long bookTypeId, long periodId, long accountBooksId)
        {
            this.orgId = orgId;
            this.bookTypeId = bookTypeId;
            this.periodId = periodId;
            this.accountBooksId = accountBooksId;
        }
    }

    /**
     * 在错误信息前追加账簿类型名称
     * 
     * @param message
     *            错误信息
     * @param billObj
     *            出错的账簿
     * @return 错误信息
     */
    private String appendMessage(String message, DynamicObject billObj)
    {
        // Prefixes the message with "<book type name>: " by looking up the app's book-type field
        // and the name of the bill's value in that field. A blank field or a missing name returns
        // the message as is. Any exception, such as a null bill, no register row, or a field that
        // is not basedata, also returns it unchanged.
        try
        {
            // 获取此业务应用下账簿的账簿类型字段
            DynamicObject registerRow = QueryServiceHelper.queryOne("bd_accountbookregister",
                    "booktypefieldid",
                    new QFilter("bizapp", "=", bookRegisterInfo.getBizApp()).toArray());

            String field = registerRow.getString("booktypefieldid");
            if (!kd.bos.dataentity.utils.StringUtils.isNotBlank(field))
            {
                return message;
            }

            // 该单据下的此账簿
            BasedataProp prop = (BasedataProp) billObj.getDataEntityType().getProperties()
                    .get(field);
            // Runs one query per error info, against the basedata entity that the book-type
            // property references.
            DynamicObject bookType = QueryServiceHelper.queryOne(prop.getBaseEntityId(), "name",
                    new QFilter("id", "=", billObj.get(field)).toArray());
            return bookType == null ? message : bookType.get("name") + ": " + message;
        }
        catch (Exception e)
        {
            return message;
        }
    }

}
