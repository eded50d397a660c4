/*
 * Answers setup questions for accounting-event generation and turns the JSON reply of an
 * event-creation request into an OperationResult. Two system parameters give the creation mode and
 * way. The check methods query the registration tables or the dispatch-scheme table for a source
 * bill type; for the generic ai_event type they first resolve it to the single real bill type of
 * the selected ids. buildResult and buildXlaResult parse the reply and read the t_fah_request_task
 * row named by its requestId. They then set success, messages, per-bill errors and success ids on
 * the caller's result, while the last helpers turn arrays of ids or DynamicObjects into sets of
 * Long.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.bos.db.FahDB;
import kd.bos.ext.fi.ai.v2.fah.constant.FormConstant;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

public class BuildXLAAndGLUtils {
    /**
     * Returns the raw fah.create.xla.mode parameter without interpreting it; callers decide what
     * its values mean.
     */
    public static String createXlaMode() {
        return SysParamConfig.get("fah.create.xla.mode");
    }

    public static boolean createXlaWay() {
        String createXlaWay = SysParamConfig.get("fah.create.xla.way");
        // Only "1" or "true", in any case, turn the way on; null or any other value, for example
        // "yes", gives false, and calling equalsIgnoreCase on the literal means a null parameter
        // cannot throw.
        return "1".equalsIgnoreCase(createXlaWay) || "true".equalsIgnoreCase(createXlaWay);
    }

    public static boolean checkHasRegBill(String entityId) {
        return QueryServiceHelper.exists("fah_regbill", new QFilter("srcbilltype", "=", entityId)
                .and(new QFilter("enable", "=", "1")).toArray());
    }

    /**
     * When the selected ids span zero or several bill types the answer is true without any query;
     * otherwise the one bill type found replaces entityId before the registration check.
     */
    public static boolean checkHasRegBillWithData(String entityId, Set<Long> selectedBillIds) {
        if ("ai_event".equalsIgnoreCase(entityId)) {
            Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(selectedBillIds);
            if (billTypeGroups.size() != 1) {
                return true;
            } else {
                // The map has exactly one key at this point, so the loop only extracts it.
                for (String billType : billTypeGroups.keySet()) {
                    entityId = billType;
                }
            }
        }
        return checkHasRegBill(entityId);
    }

    /**
     * Same bill-type resolution as checkHasRegBillWithData, but it also narrows the ids to that
     * type's group, so the org check runs against the ids the grouping assigned to it.
     */
    public static Boolean checkHasRegOrgBillWithData(String entityId, Set<Long> selectedBillIds) {
        if ("ai_event".equalsIgnoreCase(entityId)) {
            Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(selectedBillIds);
            if (billTypeGroups.size() != 1) {
                return true;
            } else {
                for (String billType : billTypeGroups.keySet()) {
                    entityId = billType;
                    selectedBillIds = new HashSet<>(billTypeGroups.get(billType));
                }
            }
        }
        return checkRegBillOrgWithData(entityId, selectedBillIds);
    }

    //三种结果：未配置或无匹配单据 FALSE，不按组织或全部单据匹配 TRUE，部分单据匹配 NULL，所以使用Boolean返回
    public static Boolean checkRegBillOrgWithData(String entityId, Set<Long> selectedBillIds) {
        // Each row is one org entry of a registration for this bill type; no rows means nothing is
        // configured, hence FALSE.
        QFilter qFilter = new QFilter("billtype", "=", entityId);
        DynamicObjectCollection collection = QueryServiceHelper.query("fah_regbill_org", "useorg, orgfield, entryentity.orgid orgid", qFilter.toArray());
        if (collection.isEmpty()) {
            return false;
        }
        String orgField = null;
        Set<Long> orgIdSet = new HashSet<>(collection.size());
        // Any row with useorg off short-circuits to TRUE; otherwise every row's orgid is gathered,
        // while orgField keeps only the value from the last row read.
        for (DynamicObject dynamic : collection) {
            if (!dynamic.getBoolean("useorg")) {
                return true;
            }
            orgField = dynamic.getString("orgfield");
            orgIdSet.add(dynamic.getLong("orgid"));
        }
        // Counts the selected bills whose org field holds one of the registered orgs.
        QFilter filter = new QFilter("id", "in", selectedBillIds);
        filter.and(orgField, "in", orgIdSet);
        DynamicObjectCollection billInfo = QueryServiceHelper.query(entityId, orgField, filter.toArray());
        if (billInfo.isEmpty()) {
            return false;
        }
        // Example: 5 selected ids with 5 matches gives TRUE, 2 matches gives null, 0 matches gives
        // FALSE.
        if (billInfo.size() == selectedBillIds.size()) {
            return true;
        }
        return null;
    }


    /**
     * True as soon as one enabled dispatch scheme has entityId as its source bill;
     * try-with-resources closes the DataSet either way.
     */
    public static boolean checkHasDispatchRule(String entityId) {
        SqlBuilder sb = new SqlBuilder();
        sb.append("select t.fid from t_fah_evt_disp_scheme t where t.fsourcebill = ? and t.fenable = '1'", new Object[]{entityId});
        try (DataSet dataset = DB.queryDataSet("checkHasDispatchRule", FormConstant.AI, sb)) {
            return dataset.hasNext();
        }
    }

    /**
     * An empty reply leaves the result untouched, and a reply carrying errorMsg fails with a fixed
     * reversal message before any query.
     */
    public static OperationResult buildResult(Collection<Long> ids, String returnData, OperationResult result) {
        if (StringUtils.isEmpty(returnData)) {
            return result;
        }
        Map<String, Object> returnMap = FahSerializeHelper.fromJsonString(returnData, Map.class);
        if (returnMap.containsKey("errorMsg")) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("冲销事件及会计分录异常，请查看事件创建记录。", "BuildXLAAndGLUtils_1", "bos-ext-fi", new Object[0]));
            return result;
        }
        Long requestId;
        // The value is cast straight to Long, so the JSON helper must yield a Long for this key; a
        // missing requestId leaves the result unchanged.
        if (null != (requestId = (Long) returnMap.get("requestId"))) {
            String status = null;
            Integer failBillCnt = Integer.valueOf(0);
            String sql = "select fstatus,ffailbillcnt from t_fah_request_task where fid = " + requestId;
            DataSet queryDataSet = DB.queryDataSet(BuildXLAAndGLUtils.class.getName(), FormConstant.AI, sql);
            Throwable e = null;

            try {
                // The loop keeps the last row's values; if no row exists, status stays null and
                // the else branch below reports failure.
                for (Row row : queryDataSet) {
                    status = row.getString("fstatus");
                    failBillCnt = row.getInteger("ffailbillcnt");
                }
                if ("3".equals(status)) {
                    result.setSuccess(false);
                    result.setMessage(ResManager.loadKDString("冲销事件及会计分录被挂起，请查看事件创建记录。", "BuildXLAAndGLUtils_6", "bos-ext-fi", new Object[0]));
                } else if ("4".equals(status) && failBillCnt.intValue() <= 0) {
                    result.setSuccess(true);
                } else {
                    result.setSuccess(false);
                    result.setMessage(ResManager.loadKDString("冲销事件及会计分录失败，请查看事件创建记录。", "BuildXLAAndGLUtils_2", "bos-ext-fi", new Object[0]));
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (queryDataSet != null) {
                    if (e != null) {
                        try {
                            queryDataSet.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        queryDataSet.close();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Unlike buildResult, this records the requestId in custom data before checking errorMsg, so
     * callers can find the request even on error, and it removes failed bills from the caller's
     * ids set in place, so that set must be mutable.
     */
    public static OperationResult buildXlaResult(Set<Long> ids, String returnData, OperationResult result) {
        if (StringUtils.isEmpty(returnData)) {
            return result;
        }
        Map<String, Object> returnMap = FahSerializeHelper.fromJsonString(returnData, Map.class);
        Long requestId = (Long) returnMap.get("requestId");
        Map<String, String> customData = result.getCustomData();
        // A missing requestId is stored as the string "null", since String.valueOf receives a null
        // object.
        customData.put("requestId", String.valueOf(requestId));
        if (returnMap.containsKey("errorMsg")) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("生成事件及子分类账异常，请查看事件创建记录。", "BuildXLAAndGLUtils_3", "bos-ext-fi", new Object[0]));
            return result;
        }
        if (null != requestId) {
            String status = null;
            int failBillCnt = 0;
            int noGenEvtCnt = 0;
            String sql = "select fstatus,ffailbillcnt,fnogenevtcnt from t_fah_request_task where fid = " + requestId;
            DataSet queryDataSet = FahDB.queryDataSet(BuildXLAAndGLUtils.class.getName(), FormConstant.AI, sql);
            Throwable e = null;

            try {
                for (Row r : queryDataSet) {
                    status = r.getString("fstatus");
                    failBillCnt = r.getInteger("ffailbillcnt");
                    noGenEvtCnt = r.getInteger("fnogenevtcnt");
                }

                // Any status other than "4", or any failed bill, loads failed and skipped bills,
                // records their errors on the result and drops them from ids.
                if (!"4".equals(status) || failBillCnt > 0) {
                    Set<Long> failBills = setXlaErrorInfo(result, requestId);
                    ids.removeAll(failBills);
                }

                // Only when nothing failed but some bills produced no event are their numbers
                // listed in the message.
                if (failBillCnt <= 0 && noGenEvtCnt > 0) {

                    Set<String> noGenEvtBillNos = getNoGenEvtBillNos(requestId);
                    if (CollectionUtils.isNotEmpty(noGenEvtBillNos)) {
                        String billNos = StringUtils.join(noGenEvtBillNos.toArray(), ",");
                        // Example: a 130-character joined list is cut to its first 97 characters
                        // plus "...", giving 100 in total.
                        if (billNos.length() > 100) {
                            billNos = StringUtils.substring(billNos, 0, 97) + "...";
                        }
                        result.setMessage(String.format(ResManager.loadKDString("存在单据“%1$s”无需生成事件。", "BuildXLAAndGLUtils_5", "bos-ext-fi", new Object[0]), billNos));
                    }

                }

                // Remaining ids are reported as successful pk ids; if every id was removed, no
                // success ids are set.
                if (CollectionUtils.isNotEmpty(ids)) {
                    setXlaSuccessInfo(result, ids);
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (queryDataSet != null) {
                    if (e != null) {
                        try {
                            queryDataSet.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        queryDataSet.close();
                    }
                }

            }
        }

        return result;

    }

    private static Set<String> getNoGenEvtBillNos(Long requestId) {
        Map<String, Set<String>> billTypeBillNosMap = queryNeedWriteBackNoEvtBillTypeAndBillNosMap(requestId);
        // Bill numbers of all bill types are merged into one set, dropping blank numbers, so a
        // number shared by two types appears once.
        return billTypeBillNosMap.values().stream().flatMap(Collection::stream).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
    }

    /**
     * Builds a bill-type-to-bill-numbers map of bills recorded as producing no event for this
     * request, excluding any that are also in the fail table, whose tracker row is in status "4",
     * or whose event header finished in status "4" at the stage its needacct flag requires.
     */
    private static Map<String, Set<String>> queryNeedWriteBackNoEvtBillTypeAndBillNosMap(long requestId) {
        final Map<String, Set<String>> noEvtMap = new HashMap<>(8);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select distinct a.fbilltype,a.fsrcbillno from t_fah_task_noevt_bills a where");
        sqlBuilder.append("a.frequestid = ?", new Object[]{requestId});
        //排除失败单据
        sqlBuilder.append("and not exists (select 1 from t_fah_task_fail_bills b where");
        sqlBuilder.append("b.frequestid = ?", new Object[]{requestId});
        sqlBuilder.append(" and a.fbilltype =b.fbilltype and a.fsrcbillid =b.fsrcbillid )");
        //排除跟踪表状态已成功的单据
        sqlBuilder.append("and not exists (select 1 from t_fah_evt_tracker c where");
        sqlBuilder.append("c.frequestid = ?", new Object[]{requestId});
        sqlBuilder.append(" and c.fstatus = ?", new Object[]{"4"});
        sqlBuilder.append(" and a.fbilltype =c.fsrc_billtype  and a.fsrcbillid =c.fsrc_billid )");

        //排除事件头表中已成功创建的单据
        sqlBuilder.append("and not exists (select 1 from t_fah_event_header d where");
        sqlBuilder.append("d.frequestid = ?", new Object[]{requestId});
        sqlBuilder.append(" and d.fstatus = ?", new Object[]{"4"});
        // The parentheses group the two needacct/stage pairs, stage "0" for '0' and stage "2" for
        // '1', so the OR cannot escape the surrounding AND conditions.
        sqlBuilder.append(" and (d.fneedacct = '0' and d.fcreatestage = ?", new Object[]{"0"});
        sqlBuilder.append(" or   d.fneedacct = '1' and d.fcreatestage = ?)", new Object[]{"2"});
        sqlBuilder.append(" and d.fcreatestatus = ?", new Object[]{"4"});
        sqlBuilder.append(" and a.fbilltype =d.fsrc_billtype  and a.fsrcbillid =d.fsrc_billid )");

        try (DataSet dataSet = FahDB.queryDataSet("FahRequestTaskDaoImpl.queryFailBillTypeAndBillIdsMap", FormConstant.AI,
                sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String billType = row.getString("fbilltype");
                String billNo = row.getString("fsrcbillno");
                noEvtMap.computeIfAbsent(billType, k -> new HashSet<>(8)).add(billNo);
            }
        }
        return noEvtMap;
    }

    private static void setXlaSuccessInfo(OperationResult result, Set<Long> ids) {
        result.setSuccessPkIds(new ArrayList<>(ids));
    }

    /**
     * Reads failed and skipped bills in one union, which also removes duplicate id and message
     * pairs. Every id enters the returned set, but error entries are capped.
     */
    private static Set<Long> setXlaErrorInfo(OperationResult result, long requestId) {
        SqlBuilder selectFailedBill = new SqlBuilder();
        selectFailedBill.append("select fsrcbillid,fmsg from t_fah_task_fail_bills a where a.frequestid = ? ", new Object[]{requestId});
        selectFailedBill.append(" union ");
        selectFailedBill.append("select fsrcbillid,fmsg from t_fah_task_skip_bills a where a.frequestid = ? ", new Object[]{requestId});

        Set<Long> failBills = new HashSet<>(8);
        int i = 0;
        try (DataSet dataSet = FahDB.queryDataSet("setXlaErrorInfo", FormConstant.AI, selectFailedBill)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                i++;
                Long srcBillId = row.getLong("fsrcbillid");
                failBills.add(srcBillId);
                // Only the first 1000 rows become error entries on the result, which bounds its
                // size; each entry also marks the result unsuccessful.
                if (i <= 1000) {
                    setErrorInfo(result, srcBillId, row.getString("fmsg"));
                }
            }
        }
        return failBills;
    }

    /**
     * Adds one Error-level entry keyed by the bill's pk and forces the whole result to failure.
     */
    private static void setErrorInfo(OperationResult result, Long failId, String errMsg) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setPkValue(failId);
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setMessage(errMsg);
        result.addErrorInfo(errorInfo);
        result.setSuccess(false);
    }

    /**
     * Same failed-or-skipped union as setXlaErrorInfo, but it returns only the ids and leaves any
     * result untouched.
     */
    private static Set<Long> getFailBills(Long requestId) {
        SqlBuilder selectFailedBill = new SqlBuilder();
        selectFailedBill.append("select fsrcbillid from t_fah_task_fail_bills a where a.frequestid = ? ", new Object[]{requestId});
        selectFailedBill.append(" union ");
        selectFailedBill.append("select fsrcbillid from t_fah_task_skip_bills a where a.frequestid = ? ", new Object[]{requestId});

        Set<Long> failDatas = new HashSet<>(8);
        try (DataSet dataSet = FahDB.queryDataSet("getFailBills", FormConstant.AI, selectFailedBill)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                failDatas.add(row.getLong("fsrcbillid"));
            }
        }
        return failDatas;
    }

    /**
     * The conversion is chosen by the array's declared component type, not by its elements: a
     * DynamicObject array maps each object's pk through toString, and any other array maps each
     * element's toString to Long, so a non-numeric string throws NumberFormatException. Example:
     * {"12","12",null} gives {12}.
     */
    public static Set<Long> buildSetData(Object[] srcValues) {
        if (DynamicObject.class.isAssignableFrom(srcValues.getClass().getComponentType())) {
            return buildSetDataEx(srcValues, (dynamicObject) -> {
                return Long.valueOf(((DynamicObject) dynamicObject).getPkValue().toString());
            });
        } else {
            return buildSetDataEx(srcValues, (srcId) -> {
                return Long.valueOf(srcId.toString());
            });
        }
    }

    /**
     * Null or empty input returns the shared immutable empty set, so callers must not add to it.
     * Null elements are skipped, and a null convertor is rejected only when there is something to
     * convert.
     */
    public static <SRC, RES> Set<RES> buildSetDataEx(SRC[] srcValues, Function<SRC, RES> convertor) {
        if (srcValues != null && srcValues.length != 0) {
            if (convertor == null) {
                throw new IllegalArgumentException("Value Convertor cannot be null!");
            } else {
                Set<RES> dataSet = new HashSet<>(srcValues.length);

                for (SRC srcVal : srcValues) {
                    if (null != srcVal) {
                        dataSet.add(convertor.apply(srcVal));
                    }
                }

                return dataSet;
            }
        } else {
            return Collections.EMPTY_SET;
        }
    }
}
