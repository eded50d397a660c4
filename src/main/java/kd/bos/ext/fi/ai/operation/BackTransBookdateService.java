/*
 * Undoes "move to next month" for the selected bills by restoring each bill's previous bookkeeping
 * date from its stored record. preparePropertys finds the entity's BookdateProp field, and that
 * field name is reused by the validator and by executeOperate. The validator rejects a bill if its
 * type has no such field, if the bill has no record, or if it is still inside an unfinished
 * distributed transaction of type "transbookdate". executeOperate saves the restored dates in a
 * new local transaction. It also registers a distributed participant that handles the matching
 * records, and commits that distributed session only after the local transaction ends.
 */
package kd.bos.ext.fi.ai.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.BookdateRecondsParam;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.ext.fi.entity.property.BookdateProp;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BackTransBookdateService extends EntityOperateService {
    private static Log logger = LogFactory.getLog(BackTransBookdateService.class);

    private String billType;

    /**
     * Name of the entity's BookdateProp field; it stays null when the entity has none, which the
     * validator reports per bill.
     */
    private String bookdate;

    @Override
    protected void preparePropertys(List<String> fieldKeys) {

        billType=billEntityType.getName();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
        DataEntityPropertyCollection propertys = mainEntityType.getProperties();
        // Every BookdateProp field is added to the loaded properties, but bookdate keeps the name
        // of the last one found.
        for (IDataEntityProperty property : propertys) {
            if (property instanceof BookdateProp) {
                bookdate=property.getName();
                fieldKeys.add(bookdate);
            }
        }

        super.preparePropertys(fieldKeys);
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        validators.add(new AbstractValidator(){

            @Override
            public void validate() {
                ExtendedDataEntity[] entities = this.getDataEntities();
                List<ExtendedDataEntity> list = Arrays.asList(entities);
                List<Object> pkIds = list.stream().map(p -> p.getBillPkId()).collect(Collectors.toList());
                List<String> ids =new ArrayList<>(pkIds.size());
                // Bill ids that have a saved "move to next month" record for this bill type; only
                // these can be moved back.
                Set<Long> inRecondsList =new HashSet<>(DapVoucherUtil.getBookdateSourceIds(pkIds,billType));
                for (ExtendedDataEntity entity : entities) {
                    Long tempId = (Long) entity.getBillPkId();
                    // The checks are independent, so a bill can collect the missing-field error
                    // and the missing-record error together.
                    if(StringUtils.isBlank(bookdate)){
                        this.addMessage(entity,ResManager.loadKDString("该单据没有记账日期类型字段，不能执行“取消转入下月”操作。", "BackTransBookdateService_1", "bos-ext-fi"),ErrorLevel.Error);
                    }
                    if (!inRecondsList.contains(tempId)){
                        this.addMessage(entity,ResManager.loadKDString("该单据未执行“转入下月”操作。", "BackTransBookdateService_2", "bos-ext-fi"),ErrorLevel.Error);
                    }
                    ids.add(tempId.toString());
                }
                //判断分布式锁
                if(!pkIds.isEmpty()){
                    // Asks for unfinished distributed transactions of the same business type that
                    // executeOperate sets on its session. A bill that is still being moved or
                    // moved back is then blocked until that transaction completes.
                    Set<String> listinTx =new HashSet<>(TxCheckUtil.loadUnfinishedTx("transbookdate", ids));
                    if(listinTx != null && listinTx.size()>0){
                        for (ExtendedDataEntity entity : dataEntities) {
                            DynamicObject v = entity.getDataEntity();
                            // The ids from the unfinished transaction are strings, so each bill's
                            // id is also read as a string to match them.
                            if(listinTx.contains(v.getString("id"))){
                                this.addMessage(entity,ResManager.loadKDString("该单据还在分布式中，不能取消转入下月。", "BackTransBookdateService_3", "bos-ext-fi"),ErrorLevel.Error);
                            }
                        }
                    }
                }

            }

        });
        super.addDefaultValidator(validators);
    }

    @Override
    protected void executeOperate(DynamicObject[] dataEntities) {
        List<Long> sourcebillids = new ArrayList<>(dataEntities.length);
        List<Long> ids = new ArrayList<>(dataEntities.length);
        List<String> sourcebillidStrings = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntitie : dataEntities) {
            sourcebillids.add(dataEntitie.getLong("id"));
            sourcebillidStrings.add(dataEntitie.getString("id"));
        }
        // Loads the stored records for all selected bills in one call. The loop below takes the
        // record's id and its oldbookdate for each bill.
        List<HashMap<String, Object>> indexLists = DapVoucherUtil.getBookdateReconds(sourcebillids,billType);
        for (int i = 0; i < dataEntities.length; i++) {
            Long id = dataEntities[i].getLong("id");
            boolean flag =true;
            // Only the first record whose sourcebillid equals the bill id is used; once flag turns
            // false the loop breaks, so any later records for the same bill are ignored.
            for (HashMap<String, Object> map : indexLists) {
                if (id.equals(map.get("sourcebillid"))) {
                    ids.add((Long) map.get("id"));
                    // Writes the old date into the bill in memory; the write reaches the database
                    // only when SaveServiceHelper.save runs below.
                    dataEntities[i].set(bookdate, map.get("oldbookdate"));
                    flag=false;
                }
                if(!flag){
                    break;
                }
            }
        }
        // The distributed session uses the "fi" route and carries the bill id strings as business
        // info; that is what the validator's unfinished-transaction check looks up.
        ECSession ecSession = DtxFactory.createEC("backtrans_bookdate");
        ecSession.setDbRoute(DBRoute.of("fi"));
        // requiresNew gives the date save its own local transaction, apart from any transaction
        // the caller holds, so it can be rolled back together with the distributed session.
        try (TXHandle txHandle = TX.requiresNew();) {
            try {
                ecSession.setBusinessType("transbookdate");
                ecSession.setBusinessInfo(sourcebillidStrings);
                ecSession.begin();
                String cloudId = "fi";
                String appId = "ai";
                BookdateRecondsParam param = new BookdateRecondsParam();
                param.setOperation(VoucherOperation.BackTransBookdate);
                param.setMap(null);
                param.setList(ids);
                // Registers the participant that works on the record ids in param with operation
                // BackTransBookdate; this runs under the same session as the local save.
                ecSession.register(cloudId, appId, "TransbookdateUtilService", param, null, sourcebillidStrings);
                SaveServiceHelper.save(dataEntities);
            } catch (Throwable ex) {
                // On any failure the local save is marked for rollback and the distributed session
                // is rolled back; a rollback error is only logged so that the original failure is
                // the one rethrown.
                txHandle.markRollback();
                try {
                    ecSession.rollback();
                } catch (Exception exception) {
                    logger.error("tcc rollback error.", exception);
                }
                throw ex;
            }
        }
        // Commit happens after the local transaction has closed successfully; a commit error is
        // logged and not rethrown, so the operation itself still reports success.
        try {
            ecSession.commit();
        } catch (Exception exception) {
            logger.error("tcc commit error.", exception);
        }
    }
}
