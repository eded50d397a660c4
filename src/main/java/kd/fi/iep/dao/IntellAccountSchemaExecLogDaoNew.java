/*
 * Writes, reads, updates and deletes the per-bill execution detail logs of entity
 * iep_intellexecdetaillog. The two public batch inserts turn their message argument into a
 * function of the bill id and pass it to the private batch insert. That insert queries the bills
 * that still exist in the operation's business entity and builds one log per bill found.
 * insertExceLog builds a single log the same way through newExceLog. newExceLog fills each log
 * through IntellAccountSchemaExecLogDao.createExeLog and then sets the scheme summary log id.
 * updateExceLog writes back counters on rows that queryExceLog read.
 */
package kd.fi.iep.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.util.LogORMHelper;

/**
 * @desc 智能核算执行明细日志（iep_intellexecdetaillog），失败重试策略据此过滤单据
 */
public class IntellAccountSchemaExecLogDaoNew {
    private static final String ENTITY = "iep_intellexecdetaillog";

    /**
     * One log per bill of ids that still exists, each with the same message.
     */
    public static void batchInsertExceLog(IntellExceOperInfo exceOperInfo, Date execstartdate, Object[] ids, String status,
                                          String msg, String traceId) {
        // Every bill gets the same msg whatever its id; a null msg gives every log a null message.
        batchInsertExceLog(exceOperInfo, execstartdate, ids, status, id -> msg, traceId);
    }

    /**
     * One log per bill of ids that still exists, each with the message pkErrorMap holds for its id
     * (matched by its text, so a Long id finds a String key).
     */
    public static void batchInsertExceLog(IntellExceOperInfo exceOperInfo, Date execstartdate, Object[] ids, String status,
                                          Map<Object, String> pkErrorMap, String traceId) {
        // A bill with no entry in pkErrorMap gets a null message. Two keys whose text is the same,
        // such as Long 7 and String "7", collapse to one entry, and which message wins depends on
        // the map's iteration order.
        Map<String, String> errors = new HashMap<>(pkErrorMap.size());
        pkErrorMap.forEach((pk, error) -> errors.put(String.valueOf(pk), error));
        batchInsertExceLog(exceOperInfo, execstartdate, ids, status, id -> errors.get(String.valueOf(id)), traceId);
    }

    private static void batchInsertExceLog(IntellExceOperInfo exceOperInfo, Date execstartdate, Object[] ids, String status,
                                           Function<Object, String> msgOf, String traceId) {
        // Null or empty ids write nothing, and the metadata lookup and the query are skipped.
        if (ids == null || ids.length == 0) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());
        // ai_buildreport 单据不使用 billno 作为编号字段
        int numberType = 0;
        // numberType 1 adds billno to the query, 2 adds number and 0 adds neither, and
        // createExeLog receives the same value. An ai_buildreport entity that has both billno and
        // number therefore gets 2, and one that has only billno gets 0.
        if (IntellAccountSchemaExecLogDao.containsProperty(type, "billno") && !type.getName().equalsIgnoreCase("ai_buildreport")) {
            numberType = 1;
        } else if (IntellAccountSchemaExecLogDao.containsProperty(type, "number")) {
            numberType = 2;
        }
        String mainOrg = type.getMainOrg();
        // Example: main org "org" with numberType 1 gives "id,org,billno"; no main org and
        // numberType 0 gives just "id".
        String fields = "id" + (mainOrg == null ? "" : "," + mainOrg) + (numberType == 1 ? ",billno" : numberType == 2 ? ",number" : "");
        List<DynamicObject> logs = new ArrayList<>(ids.length);
        // Only ids that the query finds get a log, so ids of bills that no longer exist are
        // dropped without notice, and the query's row order decides the log order. The operation's
        // own operLogId serves as the summary log id of every log.
        for (DynamicObject bill : QueryServiceHelper.query(exceOperInfo.getBussiness(), fields, new QFilter("id", "in", ids).toArray())) {
            logs.add(newExceLog(exceOperInfo, execstartdate, bill, status, exceOperInfo.getOperLogId(), numberType,
                    msgOf.apply(bill.get("id")), mainOrg, traceId));
        }
        // All logs are saved in one call, which receives an empty array when no id was found.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * numberType and mainOrg must already be worked out by the caller, in the same way the batch
     * insert derives them from the entity metadata, because this path does no metadata lookup.
     */
    public static void insertExceLog(IntellExceOperInfo exceOperInfo, Date execstartdate, DynamicObject srcbillObj, String status,
                                     long operSumLogId, int numberType, String msg, String mainOrg, String traceId) {
        SaveServiceHelper.save(new DynamicObject[]{newExceLog(exceOperInfo, execstartdate, srcbillObj, status, operSumLogId,
                numberType, msg, mainOrg, traceId)});
    }

    private static DynamicObject newExceLog(IntellExceOperInfo exceOperInfo, Date execstartdate, DynamicObject srcbillObj,
                                            String status, long operSumLogId, int numberType, String msg, String mainOrg, String traceId) {
        // The log is returned unsaved; both insert paths save it themselves.
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        IntellAccountSchemaExecLogDao.createExeLog(exceOperInfo, execstartdate, logObj, srcbillObj, status, operSumLogId, numberType,
                msg, mainOrg, traceId);
        // 重试策略按方案汇总日志区分本次与以往的失败记录
        logObj.set("schemasumlogid", exceOperInfo.getSumLogId());
        return logObj;
    }

    /**
     * @return the number of logs deleted
     */
    public static int deleteExecLog(QFilter[] filters) {
        return DeleteServiceHelper.delete(ENTITY, filters);
    }

    public static DynamicObjectCollection queryExceLog(String selectFields, QFilter[] filters, int top, int start) {
        // Paging comes from LogORMHelper: rows in id order, the first start rows skipped, and at
        // most top rows returned.
        return LogORMHelper.query(ENTITY, selectFields, filters, top, start);
    }

    /**
     * Stores the execnumber and lastexectime of the queried rows on their logs.
     */
    public static void updateExceLog(DynamicObjectCollection rows) {
        // Each row must carry id, execnumber and lastexectime. When two rows share an id, the
        // later row wins.
        Map<Object, DynamicObject> byId = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            byId.put(row.get("id"), row);
        }
        // The stored logs are loaded so that update writes only the two changed fields onto
        // otherwise stored values.
        DynamicObject[] logs = BusinessDataServiceHelper.load(byId.keySet().toArray(), EntityMetadataCache.getDataEntityType(ENTITY));
        for (DynamicObject log : logs) {
            // The lookup hits only when the loaded pk value has the same type as the row's id
            // value used as the key.
            DynamicObject row = byId.get(log.getPkValue());
            log.set("execnumber", row.get("execnumber"));
            log.set("lastexectime", row.get("lastexectime"));
        }
        SaveServiceHelper.update(logs);
    }
}
