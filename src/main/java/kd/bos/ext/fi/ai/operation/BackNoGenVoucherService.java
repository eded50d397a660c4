/*
 * Cancels the "do not generate voucher" mark on the selected bills. The validator first rejects
 * bills that already have a built voucher or that carry no such mark. executeOperate then checks
 * that the bill type's black table exists. It deletes the selected bills' rows from the
 * "<alias>_dapn" table and inserts one "audit" row per eligible bill into "<alias>_dapw", both in
 * one transaction. The route and table alias are cached in fields by addDefaultValidator, so that
 * step must run before executeOperate on the same instance.
 */
package kd.bos.ext.fi.ai.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.service.operation.EntityOperateService;

public class BackNoGenVoucherService extends EntityOperateService {

    /**
     * These three fields are filled in addDefaultValidator and read both by the anonymous
     * validator and by executeOperate/changeParams; if they are not set first, route and tableName
     * are still null when the SQL is built.
     */
    private String billType;

    private DBRoute route;

    private String tableName;

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        // The primary key must be loaded because executeOperate reads each entity's value with
        // getLong("id").
        fieldKeys.add("id");
        super.preparePropertys(fieldKeys);
    }


    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        //验证是否已生成凭证
        billType = billEntityType.getName();
        route = DBRoute.of(billEntityType.getDBRouteKey());
        tableName = billEntityType.getAlias();
        validators.add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] exDatas = this.getDataEntities();
                List<ExtendedDataEntity> list = Arrays.asList(exDatas);
                List<Object> pkIds = list.stream().map(p -> p.getBillPkId()).collect(Collectors.toList());
                // Ids of bills that already appear in a voucher build record; the validator casts
                // each bill key to Long to test membership, so keys are expected to be Long.
                Set<Long> inDap = new HashSet<>(DapVoucherUtil.getBuildedBill(pkIds, billType));
                // Ids of bills that currently carry a "do not generate" row in this entity's
                // table.
                Set<Long> inDapn = new HashSet<>(DapVoucherUtil.getNogenVch(route, pkIds, tableName));
                for (ExtendedDataEntity exData : exDatas) {
                    Long tempId = (Long) exData.getBillPkId();
                    // The built check runs first, so a bill that is in both sets gets only the
                    // "voucher already generated" error and not the second message.
                    if (inDap.contains(tempId)) {
                        this.addMessage(exData, ResManager.loadKDString("已生成凭证，不能操作“取消不生成凭证”。", "BackNoGenVoucherService_01", "bos-ext-fi"), ErrorLevel.Error);
                    } else if (!inDapn.contains(tempId)) {
                        this.addMessage(exData, ResManager.loadKDString("未设置不生成凭证，不能取消不生成。", "BackNoGenVoucherService_02", "bos-ext-fi"), ErrorLevel.Error);
                    }
                }
            }
        });
        super.addDefaultValidator(validators);
    }

    /**
     * Re-reads the bills' status from the bill table and returns only the prepared insert rows for
     * bills whose fbillstatus is at least 'C'. It looks each row up by bill id in insertparams.
     * For example, ids 11 (status 'A') and 12 (status 'C') give a list holding only 12's row.
     */
    private List<Object[]> changeParams(Map<Long, Object[]> insertparams, List<Long> params, DBRoute route, String tableName) {
        List<Object[]> returnList = new ArrayList<>(16);
        String joinids = StringUtils.join(params.toArray(), ',');
        // fbillstatus is compared as a string, so 'C' and any later letter pass and 'A' or 'B' do
        // not.
        String sql = "SELECT fid  from " + tableName + " where fid in (" + joinids + ") and fbillstatus >= 'C';";
        try (DataSet dataSet = DB.queryDataSet(BackNoGenVoucherService.class.getName(), route, sql);) {
            for (Row row : dataSet) {
                long sourceBillid = row.getLong("fid");
                returnList.add(insertparams.get(sourceBillid));
            }
        }
        return returnList;
    }

    @Override
    protected void executeOperate(DynamicObject[] dataEntities) {
        int count = dataEntities.length;
        OperationResult operationResult = getOperationResult();
        String entityName = billEntityType.getName();
        // The black table exists for a bill type only after its voucher-participation parameter
        // has been set; without it the operation fails with a warning and nothing is written.
        boolean exitsTable = DB.exitsTable(DBRoute.of(DapBuildVoucherCommonUtil.getDBRouteKey(entityName)), DapBuildVoucherCommonUtil.getBlackTableName(entityName));
        //没有勾选过不能生成
        if (!exitsTable) {
            OperateErrorInfo error = new OperateErrorInfo();
            error.setMessage(ResManager.loadKDString("当前单据类型的“参与生成凭证”参数未勾选，请前往“智能核算机器人>基础设置>凭证模板”维护该参数。", "BackNoGenVoucherService_03", "bos-ext-fi"));
            error.setErrorLevel(ErrorLevel.Warning.name());
            operationResult.getAllErrorInfo().add(error);
            operationResult.setSuccess(false);
            return;
        }
        RequestContext.get().getUserId();
        Date date = new Date();
        //结果参数
        long[] insertpkIds = DB.genLongIds(tableName + "_dapw", count);
        //取消参数
        List<Long> sorceIds = new ArrayList<>(count);
        Map<Long, Object[]> insertparams = new HashMap<>(count);
        String mainOrg = billEntityType.getMainOrg();
        boolean hasMainOrg = StringUtils.isNotBlank(mainOrg);
        //取出主键ids
        for (int i = 0; i < count; i++) {
            //fid,fsourcebillid,forgid,fcreatetime,fbilltype
            Object[] obj = new Object[5];
            Long sourceBillId = dataEntities[i].getLong("id");
            // insertpkIds holds one new id per entity, in the same order as dataEntities, so index
            // i pairs an id with its bill; ids for bills later filtered out by status simply go
            // unused.
            obj[0] = insertpkIds[i];
            obj[1] = sourceBillId;
            if (hasMainOrg) {
                DynamicObject mainOrgDy = dataEntities[i].getDynamicObject(mainOrg);
                // A missing main-org property or a null org value stores 0 as forgid rather than
                // leaving the column null.
                obj[2] = mainOrgDy != null ? mainOrgDy.getLong("id") : 0L;
            } else {
                obj[2] = 0L;
            }
            obj[3] = date;
            // The element order here (fid, fsourcebillid, forgid, fcreatetime, fbilltype) must
            // match the placeholders of the insert statement built below.
            obj[4] = dataEntities[i].getDataEntityType().getName();
            insertparams.put(sourceBillId, obj);
            sorceIds.add(sourceBillId);
        }
        // insertList can be shorter than sorceIds, because bills below status 'C' get no insert
        // row.
        List<Object[]> insertList = changeParams(insertparams, sorceIds, route, tableName);
        String joinids = StringUtils.join(sorceIds.toArray(), ',');
        //sql-dapn
        String string = " delete from %s_dapn where fsourcebillid in (%s)";
        String deletesql = String.format(string, tableName, joinids);
        //sql-dapw
        string = "insert into %s_dapw (fid,fsourcebillid,forgid,fcreatetime,fbilltype, foper) values (?,?,?,?,?,'audit')";
        String insertsql = String.format(string, tableName);
        // The delete and the batch insert share one required transaction, so a failing insert also
        // undoes the delete.
        try (TXHandle txHandle = TX.required();) {
            DB.execute(route, deletesql);
            // The batch insert is skipped when no bill reached status 'C'; the delete still runs.
            if (insertList.size() > 0) {
                DB.executeBatch(route, insertsql, insertList);
            }
        }
    }
}
