/*
 * Finds the vouchers that were built from business bills, runs the write-back plugins configured
 * for each bill type, and records exception reports when building or writing back fails. Voucher
 * IDs are grouped by bill type through t_ai_daptracker, which getBilltypeAndVoucher turns into
 * bill-to-voucher maps. Those maps reach the map-based callBillWriteBack. On Submit it drops
 * vouchers that are gone; on Create and Delete it updates bill records and event flags. It then
 * invokes each configured plugin through DispatchService in the bill's own app. Plugin
 * configuration comes from ai_dapconfig and is cached in the ai app cache, a key that
 * updatePluginImpValidate clears. Exception reports are saved under a class-wide lock, using
 * locally cached user, template and bill type names.
 */
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillView;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapBuildVoucherLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheHelper;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.ext.fi.ai.v2.fah.SysParamConfig;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证生成工具类
 */
public class DapVoucherUtil {

    private static final Log log = LogFactory.getLog(DapVoucherUtil.class);

    /**
     * Entity for the exception report head records; saveExceptionReport inserts these through
     * LogORM rather than SaveServiceHelper.
     */
    public static final String HAED_ENTITYNAME = "ai_newbuildreporthead";

    /**
     * Field names shared by the ai_buildreport entity and the head entity; the report builders
     * below set these keys on both kinds of record.
     */
    public static final String USERNAME = "username";
    public static final String OPNAME = "opname";
    public static final String OPDESC = "opdesc";
    public static final String OPDATE = "opdate";
    public static final String TRANSID = "transid";
    public static final String GLVOUCHER = "glvoucher";
    public static final String GLVOUCHERNO = "glvoucherno";
    public static final String BIZVOUCHER = "bizvoucher";
    public static final String BIZVOUCHERNO = "bizvoucherno";
    public static final String PERIODID = "periodid";
    public static final String PERIOD = "period";
    public static final String SOURCESYS = "sourcesys";
    public static final String SOURCEBILL = "sourcebill";
    public static final String SOURCEBILLNUMBER = "sourcebillnumber";
    public static final String SOURCEBILLNO = "sourcebillno";
    public static final String SOURCEBILLID = "fsourcebillid";
    public static final String BUILDSTATE = "buildstate";
    public static final String ACCOUNTBOOKID = "accountbookid";
    public static final String ACCOUNTBOOK = "accountbook";
    public static final String VCHTEMPLATEID = "vchtemplateid";
    public static final String VCHTEMPLATENO = "vchtemplateno";
    public static final String VCHTEMPLATE = "vchtemplate";
    public static final String ISEXCEPTIONREPORT = "isexceptionreport";
    public static final String BUILDTYPE = "buildtype";
    public static final String ERRORRESULT = "errorresult";
    public static final String BUILDVOUCHERTYPE = "buildvouchertype";
    public static final String ORGID = "orgid";
    public static final String ORG = "org";
    public static final String EXCEPTIONINFO = "exceptioninfo";
    /**
     * Container name put into the local cache keys for user names, voucher templates and bill type
     * names, so these three lookups share one namespace.
     */
    private static final String BuildreportConfigContainer = "fi-ai-buildreport";
    /**
     * Route named ai; the event tracker, accounting header and t_ai_event statements run on it,
     * while several t_ai_daptracker queries use the gl route instead.
     */
    public static final DBRoute AI = DBRoute.of("ai");

    /**
     * Reads the tracker rows of the given vouchers, then runs the plugin write-back once per bill
     * type and per map. Each map holds a bill at most once, so a bill tied to two vouchers is
     * written back in two separate calls. The map values are voucher numbers and are copied onto
     * the Voucher objects.
     */
    public static void dapWriteBack(VoucherOperation operation, Map<Long, String> vchID2BillNo) {

        Map<String, List<Map<Long, Voucher>>> map = getBilltypeAndVoucher(vchID2BillNo);
        for (Entry<String, List<Map<Long, Voucher>>> mapEntry : map.entrySet()) {
            for (Map<Long, Voucher> voucher : mapEntry.getValue()) {
                writeBackBizBill(operation, mapEntry.getKey(), voucher);
            }
        }

    }

    /**
     * Collects the voucher IDs tracked for the given bills of one bill type. As a side effect it
     * fills the caller's voucherAndBill map with voucher ID to bill IDs. Lists above 10000 IDs are
     * queried in chunks of 10000 so each IN clause stays bounded; for 25000 IDs the query runs at
     * i = 10000, 20000 and 25000.
     */
    public static Set<Long> getBuildVchForDelete(Collection<Object> billPks, String billType, Map<Long, Set<Long>> voucherAndBill) {
        int size = billPks.size();
        if (size > 10000) {
            Set<Long> vchids = new HashSet<>();
            // The chunk buffer is a set, so an ID repeated inside one chunk is queried once, while
            // i still counts every element.
            Set<Object> cache = new HashSet<>(billPks.size());
            int i = 0;
            for (Object billid : billPks) {
                cache.add(billid);
                i++;
                // i == size flushes the final partial chunk; without it the IDs after the last
                // multiple of 10000 would never be queried.
                if (i % 10000 == 0 || i == size) {
                    String joinids = StringUtils.join(cache.toArray(), ',');
                    vchids.addAll(getVchidsForDelete(billType, joinids, voucherAndBill));
                    cache.clear();
                }
            }
            return vchids;
        } else {
            // Up to 10000 IDs run as a single query.
            String joinids = StringUtils.join(billPks.toArray(), ',');
            return getVchidsForDelete(billType, joinids, voucherAndBill);

        }
    }

    /**
     * Queries t_ai_daptracker on the gl route, with joinids spliced into the IN list as text, so
     * it has to be a comma list of numeric IDs. A voucher built from several bills collects all of
     * them in its voucherAndBill set.
     */
    private static Set<Long> getVchidsForDelete(String billType, String joinids, Map<Long, Set<Long>> voucherAndBill) {

        return DB.query(DBRoute.of("gl"), "select fvoucherid,fsourcebillid from t_ai_daptracker where fsourcebillid in (" + joinids + ") and fbilltype = ?", new Object[]{billType}, e -> {
            Set<Long> idSet = new HashSet<>(16);
            while (e.next()) {
                idSet.add(e.getLong("fvoucherid"));

                voucherAndBill.computeIfAbsent(e.getLong("fvoucherid"), m -> new HashSet<>(8)).add(e.getLong("fsourcebillid"));
            }
            return idSet;
        });
    }

    /**
     * Same dispatch as dapWriteBack, but the grouping is passed in ready-made, so this method does
     * not read t_ai_daptracker itself.
     */
    public static void dapWriteBackFromDelete(VoucherOperation operation, Map<String, List<Map<Long, Voucher>>> map) {

        for (Entry<String, List<Map<Long, Voucher>>> mapEntry : map.entrySet()) {
            for (Map<Long, Voucher> voucher : mapEntry.getValue()) {
                writeBackBizBill(operation, mapEntry.getKey(), voucher);
            }
        }

    }


    /**
     * With a known bill type this writes back one bill and voucher. With a null bill type it
     * ignores billID and reads every tracker row of the voucher instead, writing back each source
     * bill under its own bill type.
     */
    public static void writeBackBizBill(VoucherOperation operation, String billEntityNumber, long billID, long voucherID) {
        if (billEntityNumber == null) {
            DynamicObject[] trackers = BusinessDataServiceHelper.load("ai_daptracker", "sourcebillid,billtype.id", new QFilter[]{new QFilter("voucherid", "=", voucherID)});
            for (DynamicObject tracker : trackers) {
                billEntityNumber = tracker.get("billtype.id").toString();
                billID = tracker.getLong("sourcebillid");
                callBillWriteBack(operation, billEntityNumber, billID, voucherID);
            }
        } else {
            callBillWriteBack(operation, billEntityNumber, billID, voucherID);
        }
    }


    /**
     * Per-bill write-back that creates each configured plugin class by reflection in this JVM,
     * inside a new transaction. Batch plugins get a one-entry map from billID to a Voucher
     * carrying the ID and the billno read from gl_voucher; single plugins get the raw IDs. A class
     * implementing neither interface is created and then ignored. Any throwable is logged and
     * wrapped in a RuntimeException.
     */
    private static void callBillWriteBack(VoucherOperation operation, String billEntityNumber, long billID, long voucherID) {

        Map<String, List<Map<String, Object>>> plugins = getWriteBackPlugins();
        List<Map<String, Object>> pluginList = plugins.get(billEntityNumber);
        // Bill types without configured plugins return before any transaction is opened or any
        // class is loaded.
        if (pluginList == null || pluginList.isEmpty()) {
            return;
        }

        try (TXHandle t = TX.requiresNew("DapVoucherUtil.callBillWriteBack")) {
            for (Map<String, Object> plugin : pluginList) {
                // path holds a class name; Class.forName loads it and newInstance uses the
                // no-argument constructor, giving a fresh instance on every call.
                final Object newInstance = Class.forName((String) plugin.get("path")).newInstance();
                if (newInstance instanceof IDapWriteBackBatch) {
                    final IDapWriteBackBatch back = (IDapWriteBackBatch) newInstance;
                    final Map<Long, Voucher> vm = new HashMap<>();
                    final Voucher v = new Voucher();
                    v.setId(voucherID);
                    // The gl_voucher load sits inside the plugin loop, so it runs once for each
                    // batch plugin.
                    DynamicObject vch = BusinessDataServiceHelper.loadSingle(voucherID, "gl_voucher", "id,billno");
                    v.setVoucherNo(vch.getString("billno"));
                    vm.put(billID, v);
                    back.writeBack(operation, billEntityNumber, vm);
                    // continue keeps a class that implements both interfaces from also being
                    // called through the single-bill interface.
                    continue;
                }
                if (newInstance instanceof IDapWriteBack) {
                    final IDapWriteBack back = (IDapWriteBack) newInstance;
                    back.writeBack(operation, billID, voucherID);
                }
            }
        } catch (Throwable e) {
            log.error(e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Reads every tracker row of the voucher, groups the source bills by bill type, then runs the
     * map-based write-back once per type. All the bills share one Voucher instance that carries
     * only the ID, so plugins get no voucher number from this path.
     */
    public static void writeBackBizBill(VoucherOperation operation, Long voucherid) {

        DynamicObject[] trackers = BusinessDataServiceHelper.load("ai_daptracker", "sourcebillid,billtype.id", new QFilter[]{new QFilter("voucherid", "=", voucherid)});
        Map<String, Map<Long, Voucher>> map = new HashMap<>();
        Voucher vch = new Voucher();
        vch.setId(voucherid);
        for (DynamicObject tracker : trackers) {
            String billEntityNumber = tracker.get("billtype.id").toString();
            Long billID = tracker.getLong("sourcebillid");
            Map<Long, Voucher> newBillToVch = map.get(billEntityNumber);
            if (newBillToVch == null) {
                newBillToVch = new HashMap<>();
                map.put(billEntityNumber, newBillToVch);
            }

            newBillToVch.put(billID, vch);
        }

        for (Entry<String, Map<Long, Voucher>> mapEntry : map.entrySet()) {
            callBillWriteBack(operation, mapEntry.getKey(), mapEntry.getValue());
        }
    }


    /**
     * Public entry to the map-based write-back for one bill type.
     */
    public static void writeBackBizBill(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        callBillWriteBack(operation, billEntityNumber, billToVch);
    }

    /**
     * 在事务中调用业务单据的写回凭证插件
     *
     * @param operation       操作
     * @param billEntityNumber 单据类型编码
     * @param billToVch 业务单据ID与凭证信息
     */
    @SuppressWarnings("unchecked")
    private static void callBillWriteBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        log.info("--DAP--excuteWriteoperation--start--");
        // For Submit, bills whose voucher no longer exists in gl_voucher are dropped before
        // anything is written. If none of the vouchers exists, the method returns without touching
        // bill records or calling plugins. Example: vouchers 1 and 2 with only 1 still in
        // gl_voucher leave just the bills that point to voucher 1.
        if (VoucherOperation.Submit == operation) {
            final Set<Long> vchIds = billToVch.values().stream().map(Voucher::getId).collect(Collectors.toSet());

            if (!vchIds.isEmpty()) {
                final Set<Long> existVchIds = new HashSet<>(vchIds.size());
                // 过滤掉已不存在的凭证
                try (DataSet rows = QueryServiceHelper.queryDataSet(
                    DapVoucherUtil.class.getName(),
                    "gl_voucher", "id",
                    new QFilter("id", "in", vchIds).toArray(), null)) {
                    for (Row row : rows) {
                        existVchIds.add(row.getLong("id"));
                    }
                }

                if (existVchIds.isEmpty()) {
                    return;
                }
                // The map is rebuilt only when some vouchers are missing; when all of them exist
                // the caller's map is used unchanged.
                if (existVchIds.size() < vchIds.size()) {
                    final Map<Long, Voucher> existingBillToVch = new HashMap<>(existVchIds.size());
                    for (Entry<Long, Voucher> entry : billToVch.entrySet()) {
                        if (existVchIds.contains(entry.getValue().getId())) {
                            existingBillToVch.put(entry.getKey(), entry.getValue());
                        }
                    }
                    billToVch = existingBillToVch;
                }
            }
        }
        // Taken after the Submit filter, so the event update and the logging cover only bills
        // whose voucher survived. It is a live key view of billToVch.
        final Set<Long> allBillIds = billToVch.keySet();
        // Create and Delete also update bill-side records. Bills are grouped by the voucher's
        // reoper value, and each group gets one executeWriteBillDBOperation call in its own new
        // transaction.
        if (VoucherOperation.Create == operation || VoucherOperation.Delete == operation) {
            final Map<String, List<Long>> result = new HashMap<>(billToVch.size());
            // Example: bills 1 and 2 with reoper a and bill 3 with reoper b give {a: [1, 2], b:
            // [3]}.
            billToVch.forEach((sourceBillId, vch) -> {
                result.computeIfAbsent(vch.getReoper(), c -> new ArrayList<>(16)).add(sourceBillId);
            });
            // Create selects DELETEWRITE and Delete selects INSERTWRITE, so the has-voucher
            // filtering below happens only on Delete.
            final DapBuildVoucherCommonUtil.executeType writeType = VoucherOperation.Create == operation ?
                DapBuildVoucherCommonUtil.executeType.DELETEWRITE : DapBuildVoucherCommonUtil.executeType.INSERTWRITE;
            // 避免单据重复反写
            final boolean insertWrite = writeType == DapBuildVoucherCommonUtil.executeType.INSERTWRITE;
            Set<Long> hasVchBillIds = null;
            if (insertWrite) {
                // Computed only on the INSERTWRITE path; it stays null on Create, which the event
                // update further down relies on.
                hasVchBillIds = new HashSet<>(DapBuildVoucherCommonUtil.queryHasVoucherBillId(billEntityNumber, allBillIds));
            }
            for (Entry<String, List<Long>>v : result.entrySet()) {
                final List<Long> billIds = v.getValue();
                if (insertWrite && !hasVchBillIds.isEmpty()) {
                    // This removes ids only from the per-reoper lists. allBillIds still holds
                    // them, so the plugins below still receive these bills.
                    billIds.removeAll(hasVchBillIds);
                    if (billIds.isEmpty()) {
                        continue;
                    }
                }
                // A failure in any group is logged and rethrown, so the plugin calls later in this
                // method are not reached.
                try (final  TXHandle tx = TX.requiresNew()) {
                    DapBuildVoucherCommonUtil.executeWriteBillDBOperation(billEntityNumber, v.getKey(), billIds, writeType);
                } catch (Throwable e) {
                    log.error("DapVoucherUtil.executeWriteBillDBOperation.error:" + e.getMessage());
                    throw e;
                }
            }

            // Event bills (ai_event, or a number starting with "fah_e_") also keep a has-voucher
            // flag in t_ai_event. It is set to true on Create and false on Delete, unless the bill
            // still has another voucher.
            boolean isEvnetWriteBill = billEntityNumber.equals("ai_event") || billEntityNumber.startsWith("fah_e_");
            if(isEvnetWriteBill) {
                boolean HasVoucher = VoucherOperation.Create == operation;
                List<Long> eventIds = new ArrayList<>(allBillIds);
                // hasVchBillIds is null on Create, which is why the removal is guarded by that
                // check.
                if (!HasVoucher && hasVchBillIds != null) {
                    eventIds.removeAll(hasVchBillIds);
                }
                // 分批更新
                if(eventIds.size() > 1998){
                    List<List<Long>> batches = DapBuildVoucherCommonUtil.splitbatch(eventIds, 999);
                    for (final List<Long> batch : batches) {
                        SqlBuilder sqlBuilder = new SqlBuilder();
                        sqlBuilder.append("update t_ai_event set fhasvoucher=? where ", new Object[]{HasVoucher}).appendIn(" fid ", batch.toArray());
                        DB.execute(AI, sqlBuilder);
                    }
                } else if (!eventIds.isEmpty()) {
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("update t_ai_event set fhasvoucher=? where ", new Object[]{HasVoucher}).appendIn(" fid ", eventIds.toArray());
                    DB.execute(AI, sqlBuilder);
                }
            }

        }
        log.info("--DAP--excuteWriteoperation--end--");

        log.info("DapVoucherUtil#callBillWriteBack-start");
        log.info("DapVoucherUtil#operation--value:" + operation.value);
        // Plugins are not run in this JVM. Each one is invoked through the DispatchService of the
        // app that owns the bill entity, and the vouchers are serialized to JSON so they can cross
        // the service boundary.
        Map<String, List<Map<String, Object>>> plugins = getWriteBackPlugins();
        List<Map<String, Object>> pluginList = plugins.get(billEntityNumber);
        log.info("DapVoucherUtil#callBillWriteBack-plugin-" + billEntityNumber + "-" + pluginList);
        log.info("DapVoucherUtil#billIds:" + allBillIds);

        if (pluginList != null && !pluginList.isEmpty()) {
            try (final TXHandle t = TX.requiresNew("DapVoucherUtil.callBillWriteBack")) {
                    // Keys stay bill IDs; each value is the JSON form of that bill's Voucher.
                    final Map<Long, String> billToVchParam = new HashMap<>();
                    billToVch.forEach((k, v) -> billToVchParam.put(k, SerializationUtils.toJsonString(v)));

                    // The service app ID is cached locally per bill type under the
                    // ACCOUNT_BOOK_VERSION prefix. On a miss it is derived from the entity's app
                    // ID and stored.
                    String key = "dap_ServiceLookup_getServiceAppId_" + billEntityNumber;
                    LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, key);
                    String serviceAppId = DapBuildVoucherLocalCache.get(cacheKey, String.class);
                    if (null == serviceAppId) {
                        MainEntityType et = EntityMetadataCache.getDataEntityType(billEntityNumber);
                        serviceAppId = ServiceLookup.getServiceAppId(et.getAppId());
                        DapBuildVoucherLocalCache.put(cacheKey, serviceAppId);
                    }
                    final DispatchService dispatchService = ServiceLookup.lookup(DispatchService.class, serviceAppId);
                    // Plugins run in list order, which getWriteBackPlugins sorts by seq when entry
                    // rows exist.
                    for (final Map<String, Object> plugin : pluginList) {
                        dispatchService.invoke( //
                            "kd.bos.ext.fi.servicehelper.ServiceFactory", //
                            "DapWriteBackService", "writeBack", //
                            new Object[] {plugin.get("path"), operation.getValue(), billEntityNumber, billToVchParam});
                        log.info(billEntityNumber +"-插件:" + plugin.get("path"));
                    }
            } catch (final Exception e) {
                log.error("DapVoucherUtil#callBillWriteBack-error-");
                log.error(e);
                generateExceptionReport(e, billEntityNumber, ResManager.loadKDString("反写异常", "DapVoucherUtil_01", "bos-ext-fi",
                    new Object[0]), null);
                throw e;

            }
        }
        log.info("DapVoucherUtil#callBillWriteBack-end");

    }

    /**
     * Runs the remote validate method of each plugin flagged impvalidate and merges the results by
     * bill ID, joining messages for the same bill with a semicolon. Example: plugin A returns {5:
     * x} and plugin B returns {5: y, 6: z}, giving {5: x;y, 6: z}. Returns null when the bill type
     * has no plugins, but an empty map when plugins exist and none of them reports anything.
     */
    public static Map<Long,String> validateBizBill(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        Map<String, List<Map<String, Object>>> plugins = getWriteBackPlugins();
        List<Map<String, Object>> pluginList = plugins.get(billEntityNumber);
        Map<Long,String> invokeResult=new HashMap<>(16);
        if (pluginList == null || pluginList.isEmpty()) {
            return null;
        }
        Map<Long, String> billToVchParam = new HashMap<>();
        billToVch.forEach((k, v) -> billToVchParam.put(k, SerializationUtils.toJsonString(v)));
        MainEntityType et = EntityMetadataCache.getDataEntityType(billEntityNumber);
        // Unlike the write-back path, the service app ID is resolved here on every call, without
        // the local cache.
        String serviceAppId = ServiceLookup.getServiceAppId(et.getAppId());
        final DispatchService dispatchService = ServiceLookup.lookup(DispatchService.class, serviceAppId);
        for (final Map<String, Object> plugin : pluginList) {
            if (plugin == null) {
                continue;
            }
            // Plugins whose flag is false, such as those switched off by updatePluginImpValidate,
            // are not asked to validate.
            Boolean impValidate = (Boolean) plugin.get("impvalidate");
            if (!impValidate) {
                continue;
            }
            Map<Long,String> result = (Map) dispatchService.invoke( //
                "kd.bos.ext.fi.servicehelper.ServiceFactory", //
                "DapWriteBackService", "validate", //
                new Object[] {plugin.get("path"), operation.getValue(), billEntityNumber, billToVchParam});
            if(result != null){
                for (Map.Entry<Long, String> entry : result.entrySet()) {
                    Long key = entry.getKey();
                    if(invokeResult.containsKey(key)){
                        invokeResult.put(key, invokeResult.get(key) + ";"+entry.getValue());
                    }else {
                        invokeResult.put(key, entry.getValue());
                    }
                }
            }


        }
        return invokeResult;
    }


    /**
     * Returns a map from bill entity number to an ordered list of plugin descriptors, each a map
     * holding a class path and an impvalidate flag. The map lives in the ai app cache. A cached
     * map with any non-list value is discarded and rebuilt from ai_dapconfig.
     */
    public static Map<String, List<Map<String, Object>>> getWriteBackPlugins() {
        IAppCache cache = AppCache.get("ai");
        Map<String, List<Map<String, Object>>> plugins = (Map<String, List<Map<String, Object>>>)cache.get("ai-dap-writebackplugin", Map.class);
        if(plugins != null){
            boolean hasInvalidValue = false;

            for(Map.Entry<String, List<Map<String, Object>>> entry : plugins.entrySet()) {
                Object value = entry.getValue();
                if (!(value instanceof List)) {
                    hasInvalidValue = true;
                    break;
                }
            }

            if (hasInvalidValue) {
                plugins = null;
            }
        }

        if (plugins == null) {
            plugins = new HashMap<>();
            final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ai_dapconfig");
            final Map<String, IDataEntityProperty> propertyMap = dataEntityType.getAllFields();
            // When the ai_dapconfig metadata has no field named path, only the single
            // writebackplugin string is read, and that plugin is always marked for validation.
            if (!propertyMap.containsKey("path")) {
                final DynamicObject[] ds = BusinessDataServiceHelper.load("ai_dapconfig", "billentity.id,writebackplugin", null);
                if (ds != null) {
                    for (DynamicObject d : ds) {

                        final String pluginStr = d.getString("writebackplugin");

                        // A LinkedHashSet keeps the configured order and drops descriptors that
                        // are equal in both path and flag.
                        Set<Map<String, Object>> pluginSet = new LinkedHashSet<>(16);
                        if (StringUtils.isNotEmpty(pluginStr)) {
                            Map<String, Object> plugin = new HashMap<>(16);
                            plugin.put("path", pluginStr);
                            plugin.put("impvalidate", Boolean.TRUE);
                            pluginSet.add(plugin);
                        }
                        if (pluginSet.isEmpty()) {
                            continue;
                        }
                        final String billKey = d.getString("billentity.id");
                        if (StringUtils.isNotEmpty(billKey)) {
                            // putIfAbsent means that when several config rows name the same bill
                            // entity, the first row loaded wins.
                            plugins.putIfAbsent(billKey, new ArrayList<>(pluginSet));
                        }
                    }
                }
            } else {
                final DynamicObject[] ds = BusinessDataServiceHelper.load("ai_dapconfig", "billentity.id,writebackplugin,entryentity,entryentity.path,entryentity.seq,entryentity.impvalidate", null);
                if (ds != null) {
                    for (DynamicObject d : ds) {
                        final String pluginStr = d.getString("writebackplugin");

                        final DynamicObjectCollection pluginEntry = d.getDynamicObjectCollection("entryentity");
                        Set<Map<String, Object>> pluginSet = new LinkedHashSet<>(16);
                        // With no entry rows, the single writebackplugin string is the fallback.
                        // With entry rows that string is ignored, and the rows are used in seq
                        // order, skipping rows whose path is empty.
                        if (pluginEntry.isEmpty()) {
                            if (StringUtils.isNotEmpty(pluginStr)) {
                                Map<String, Object> plugin = new HashMap<>(16);
                                plugin.put("path", pluginStr);
                                plugin.put("impvalidate", Boolean.TRUE);
                                pluginSet.add(plugin);
                            }
                        } else {
                            final List<DynamicObject> pluginList = pluginEntry.stream().sorted(Comparator.comparing(entry -> entry.getInt("seq"))).collect(Collectors.toList());
                            List<Map<String, Object>> writePathList = new ArrayList<>(pluginList.size());
                            for (final DynamicObject pluginEntity : pluginList) {
                                final String path = pluginEntity.getString("path");
                                if (StringUtils.isNotEmpty(path)) {
                                    Map<String, Object> plugin = new HashMap<>(16);
                                    plugin.put("path", path);
                                    plugin.put("impvalidate", pluginEntity.getBoolean("impvalidate"));
                                    writePathList.add(plugin);
                                }
                            }
                            pluginSet.addAll(writePathList);
                        }
                        if (pluginSet.isEmpty()) {
                            continue;
                        }
                        final String billKey = d.getString("billentity.id");
                        if (StringUtils.isNotEmpty(billKey)) {
                            plugins.putIfAbsent(billKey, new ArrayList<>(pluginSet));
                        }
                    }
                }
            }
            // The rebuilt map is stored even when it is empty, so later calls are answered from
            // the cache until the key is removed.
            cache.put("ai-dap-writebackplugin",plugins);
        }

        return plugins;
    }

    /**
     * 获取生成过凭证的单据
     */
    @Deprecated
    @SdkDeprecated
    public static Set<Long> getBuildVch(Collection<Object> billPks) {
        // Same 10000-ID chunking as getBuildVchForDelete, but tracker rows of any bill type match
        // and only voucher IDs are returned.
        int size = billPks.size();
        if (size > 10000) {
            Set<Long> vchids = new HashSet<>();
            Set<Object> cache = new HashSet<>(billPks.size());
            int i = 0;
            for (Object billid : billPks) {
                cache.add(billid);
                i++;
                if (i % 10000 == 0 || i == size) {
                    String joinids = StringUtils.join(cache.toArray(), ',');
                    vchids.addAll(getVchids(joinids));
                    cache.clear();
                }
            }
            return vchids;
        } else {
            String joinids = StringUtils.join(billPks.toArray(), ',');
            return getVchids(joinids);
        }
    }

    private static Set<Long> getVchids(String joinids) {
        // Runs on the gl route with the IDs spliced into the IN list as text.
        return DB.query(DBRoute.of("gl"), "select fvoucherid from t_ai_daptracker where fsourcebillid in (" + joinids + ")", new Object[] {}, e -> {
            Set<Long> idSet = new HashSet<>(16);
            while (e.next()) {

                idSet.add(e.getLong("fvoucherid"));
            }
            return idSet;
        });
    }

    @SdkDeprecated
    public static Set<Long> getBuildVch(Collection<Object> billPks, String billType) {
        // Chunked like the methods above, with the bill type bound as a parameter and no
        // voucher-to-bill map filled.
        int size = billPks.size();
        if (size > 10000) {
            Set<Long> vchids = new HashSet<>();
            Set<Object> cache = new HashSet<>(billPks.size());
            int i = 0;
            for (Object billid : billPks) {
                cache.add(billid);
                i++;
                if (i % 10000 == 0 || i == size) {
                    String joinids = StringUtils.join(cache.toArray(), ',');
                    vchids.addAll(getVchids(billType, joinids));
                    cache.clear();
                }
            }
            return vchids;
        } else {
            String joinids = StringUtils.join(billPks.toArray(), ',');
            return getVchids(billType, joinids);
        }
    }

    private static Set<Long> getVchids(String billType, String joinids) {
        return DB.query(DBRoute.of("gl"), "select fvoucherid from t_ai_daptracker where fsourcebillid in (" + joinids + ") and fbilltype = ?", new Object[]{billType}, e -> {
            Set<Long> idSet = new HashSet<>(16);
            while (e.next()) {

                idSet.add(e.getLong("fvoucherid"));
            }
            return idSet;
        });
    }

    public static Set<Long> getBuildData(Collection<Object> billPks, String billType) {
        // Returns the voucher IDs built from the given bills of one type, drawn from both the DAP
        // tracker and the event tracker. Chunking is as in getBuildVchForDelete, but each chunk
        // goes to getVchIds as a set bound through appendIn rather than spliced text.
        int size = billPks.size();
        if (size > 10000) {
            final Set<Long> vchIdsSet = new HashSet<>(billPks.size());
            final Set<Object> cache = new HashSet<>(billPks.size());
            int i = 0;
            for (final Object billId : billPks) {
                cache.add(billId);
                i++;
                if (i % 10000 == 0 || i == size) {
                    vchIdsSet.addAll(getVchIds(billType, cache));
                    cache.clear();
                }
            }
            return vchIdsSet;
        } else {
            return getVchIds(billType, new HashSet<>(billPks));
        }
    }

    public static Set<Long> getBuildXlaData(Collection<Object> billPks, String billType) {
        // Chunked the same way, but returns accounting header IDs from t_fah_ae_headers instead of
        // voucher IDs.
        int size = billPks.size();
        if (size > 10000) {
            final Set<Long> xlaIdsSet = new HashSet<>(billPks.size());
            final Set<Object> cache = new HashSet<>(billPks.size());
            int i = 0;
            for (final Object billId : billPks) {
                cache.add(billId);
                i++;
                if (i % 10000 == 0 || i == size) {
                    xlaIdsSet.addAll(getXLAIds(billType, cache));
                    cache.clear();
                }
            }
            return xlaIdsSet;
        } else {
            return getXLAIds(billType, new HashSet<>(billPks));
        }
    }
    /**
     * Unions voucher IDs from t_ai_daptracker with fgl_header_id values from t_fah_evt_tracker
     * rows in status 4 whose source system type is 0 or 1. UNION ALL can return one ID twice,
     * which the result set collapses.
     */
    private static Set<Long> getVchIds(final String billType, final Set<Object> billIds) {
        final SqlBuilder sql = new SqlBuilder();
        sql.append("select fvoucherid fglvchid from t_ai_daptracker where", new Object[0]);
        sql.append(" fbilltype =?", new Object[] {billType});
        sql.appendIn(" and fsourcebillid ", billIds.toArray());
        sql.append(" union all", new Object[0]);
        sql.append(" select fgl_header_id fglvchid from t_fah_evt_tracker where", new Object[0]);
        sql.append(" fsrc_billtype =?", new Object[] {billType});
        sql.append("  and fstatus =?", new Object[] {"4"});// 凭证生成状态
        sql.appendIn("  and fsrc_systype ",
                Arrays.asList(new Object[] {"0", "1"}));
        sql.appendIn(" and fsrc_billid ", billIds.toArray());

        final Set<Long> fahAndAiTrackerSet = new HashSet<>();
        try (final DataSet dataSet = DB.queryDataSet("DapVoucherUtil.getVchIds", AI, sql);) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                fahAndAiTrackerSet.add(row.getLong("fglvchid"));
            }
        }
        return fahAndAiTrackerSet;
    }

    /**
     * Selects header IDs for the bills in status 4 whose fvoucherstatus is '0' or '2'; these two
     * values are passed as Character objects.
     */
    private static Set<Long> getXLAIds(final String billType, final Set<Object> billIds) {
        final SqlBuilder sql = new SqlBuilder();
        sql.append(" select fid from t_fah_ae_headers where", new Object[0]);
        sql.append(" fsrc_billtype =?", new Object[] {billType});
        sql.append("  and fstatus =?", new Object[] {"4"});// 凭证生成状态
        sql.appendIn(" and fvoucherstatus ",
                Arrays.asList(new Object[] {Character.valueOf('0'), Character.valueOf('2')}));
        sql.appendIn(" and fsrc_billid ", billIds.toArray());

        final Set<Long> fahAndAiTrackerSet = new HashSet<>();
        try (final DataSet dataSet = DB.queryDataSet("DapVoucherUtil.getXLAIds", AI, sql);) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                fahAndAiTrackerSet.add(row.getLong("fid"));
            }
        }
        return fahAndAiTrackerSet;
    }

    /**
     * 根据billType和billId，查询t_ai_daptracker和t_fah_evt_tracker中已生成的业务单据
     *
     * @param billType 单据类型
     * @param billIds  单据ID集合
     * @return 返回Map key:DAP或EVT；value:业务单据ID集合
     */
    public static Map<String, Set<Long>> getBillIdByFahAndAiTracker(final String billType, final Set<Long> billIds) {
        final SqlBuilder sql = new SqlBuilder();
        sql.append("select 'DAP' fDataSrcType, FSOURCEBILLID fSrcBillId from t_ai_daptracker where", new Object[0]);
        sql.appendIn(" FSOURCEBILLID ", billIds.toArray());
        sql.append(" and fbilltype =?", new Object[] {billType});
        sql.append(" union all", new Object[0]);
        sql.append(" select 'EVT' fDataSrcType, FSRC_BILLID fSrcBillId from t_fah_evt_tracker where", new Object[0]);
        sql.appendIn(" fsrc_billid ", billIds.toArray());
        sql.append(" and fsrc_billtype =?", new Object[] {billType});
        sql.append(" and fstatus =?", new Object[] {"4"});

        // A source that matches no rows gets no key at all, so callers receive null rather than an
        // empty set for it.
        final Map<String, Set<Long>> fahAndAiTrackerMap = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("DapVoucherUtil.getVoucherIdByFahAndAiTracker", AI, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                fahAndAiTrackerMap.computeIfAbsent(row.getString("fDataSrcType"), k -> new HashSet<>()).add(row.getLong("fSrcBillId"));
            }
        }
        return fahAndAiTrackerMap;
    }

    /**
     * 查询t_fah_evt_tracker中已生成状态的凭证ID
     *
     * @param vchIdSet 凭证ID集合
     * @return 凭证ID集合
     */
    public static Set<Long> getVoucherIdsByVoucherIdSet(final Set<Long> vchIdSet) {
        final SqlBuilder sql = new SqlBuilder();
        sql.append(" select FGL_HEADER_ID from t_fah_evt_tracker where", new Object[0]);
        sql.appendIn(" FGL_HEADER_ID ", vchIdSet.toArray());
        sql.append(" and fstatus = ?", new Object[] {"4"});
        // The result is the subset of the given IDs that appear in the event tracker with status
        // 4.
        final Set<Long> voucherIds = new HashSet<>(vchIdSet.size());
        try (DataSet dataSet = DB.queryDataSet("DapVoucherUtil.getVoucherIdsByVoucherIdSet", AI, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                voucherIds.add(row.getLong("FGL_HEADER_ID"));
            }
        }
        return voucherIds;
    }

    /**
     * 通过凭证ID查询，凭证相关的源头单据，再通过单据查询，是其他凭证的源头，返回重复生成的凭证集合
     *
     * @param vchIds 凭证ID集合
     * @return 凭证ID集合
     */
    public static Set<Long> queryMergeVoucherIds(final Set<Long> vchIds) {
        final Set<Long> duplicateVchIds = new HashSet<>(vchIds.size());
        SqlBuilder sql = new SqlBuilder();
        sql.append(" select FGL_HEADER_ID,fsrc_billid from t_fah_evt_tracker where", new Object[0]);
        sql.appendIn(" FGL_HEADER_ID ", vchIds.toArray());
        sql.append(" and fstatus = ?", new Object[] {"4"}).append(" order by FGL_HEADER_ID ", new Object[0]);
        // The first query maps each source bill to the given vouchers that it produced.
        final Map<Long, Set<Long>> billIdAndVchIdMap = new HashMap<>(vchIds.size());
        try (DataSet dataSet = DB.queryDataSet("DapVoucherUtil.getVoucherIdsByVoucherIdSet", AI, sql)) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                final Long fsrcBillid = row.getLong("fsrc_billid");
                final Long fglHeaderId = row.getLong("FGL_HEADER_ID");
                billIdAndVchIdMap.computeIfAbsent(fsrcBillid, k -> new HashSet<>()).add(fglHeaderId);
            }
        }
        // The second query counts status-4 tracker rows per bill across all vouchers, not only the
        // given ones, and a bill with more than one row marks all of its given vouchers. Example:
        // input {10}, with bill 7 tracked by vouchers 10 and 11, returns {10}; 11 is left out
        // because it was not in the input.
        if (!billIdAndVchIdMap.isEmpty()) {
            sql = new SqlBuilder();
            sql.append(" select fsrc_billid from t_fah_evt_tracker where", new Object[0]);
            sql.appendIn(" fsrc_billid ", billIdAndVchIdMap.keySet().toArray());
            sql.append(" and fstatus = ?", new Object[] {"4"}).append(" group by fsrc_billid having count(fsrc_billid) > 1 ", new Object[0]);
            try (DataSet dataSet = DB.queryDataSet("DapVoucherUtil.getVoucherIdsByVoucherIdSet", AI, sql)) {
                while (dataSet.hasNext()) {
                    final Row row = dataSet.next();
                    final Long fsrcBillid = row.getLong("fsrc_billid");
                    duplicateVchIds.addAll(billIdAndVchIdMap.get(fsrcBillid));
                }
            }
        }
        return duplicateVchIds;
    }

    /**
     * Lists the source bill IDs of the given type that have a tracker row. The result is a list,
     * so a bill with several rows appears several times.
     */
    public static List<Long> getBuildedBill(List<Object> pkIds, String billType) {
        List<Long> result = new ArrayList<>(16);
        QFilter typeFilter = new QFilter("billtype", "=", billType);
        QFilter idFilter = new QFilter("sourcebillid", "in", pkIds);
        DynamicObjectCollection dys = QueryServiceHelper.query("ai_daptracker", "id,sourcebillid", new QFilter[] {typeFilter, idFilter});
        for (DynamicObject dynamicObject : dys) {
            result.add(dynamicObject.getLong("sourcebillid"));
        }
        return result;

    }

    /**
     * Same lookup, run against ai_bookdatereconds instead of the tracker.
     */
    public static List<Long> getBookdateSourceIds(List<Object> pkIds, String billType) {
        List<Long> result = new ArrayList<>(16);
        QFilter typeFilter = new QFilter("billtype", "=", billType);
        QFilter idFilter = new QFilter("sourcebillid", "in", pkIds);
        DynamicObjectCollection dys = QueryServiceHelper.query("ai_bookdatereconds", "id,sourcebillid", new QFilter[] {typeFilter, idFilter});
        for (DynamicObject dynamicObject : dys) {
            result.add(dynamicObject.getLong("sourcebillid"));
        }
        return result;
    }

    /**
     * Returns the bookdate records of the bills as plain maps, highest index first, with the query
     * named after TransBookdateService.
     */
    public static List<HashMap<String, Object>> getBookdateReconds(List<Long> pkIds, String billType) {
        List<HashMap<String, Object>> result = new ArrayList<>(16);
        QFilter typeFilter = new QFilter("billtype", "=", billType);
        QFilter idFilter = new QFilter("sourcebillid", "in", pkIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.ext.fi.ai.operation.TransBookdateService", "ai_bookdatereconds", "id,sourcebillid,index,oldbookdate", new QFilter[] {typeFilter, idFilter}, " index desc")) {
            for (Row row : ds) {
                HashMap<String, Object> map = new HashMap<>(4);
                map.put("id", row.getLong("id"));
                map.put("index", row.get("index"));
                map.put("sourcebillid", row.getLong("sourcebillid"));
                map.put("oldbookdate", row.get("oldbookdate"));
                result.add(map);
            }
        }
        return result;
    }

    /**
     * 获得单据中未生成过凭证的数据，根据单据id
     */
    public static List<Long> getNogenVch(DBRoute route, List<Object> pkIds, String tableName) {
        // Looks for the bills in the table named tableName followed by _dapn on the given route,
        // and returns an empty list when that table does not exist. IDs go to splitbatch with size
        // 2000, and each batch is spliced as text into its own query.
        List<Long> resultList = new ArrayList<>(16);
        String temptable = "%s_dapn";
        temptable = String.format(temptable, tableName);
        boolean result = DB.exitsTable(route, temptable);
        if (result) {
            List<List<Object>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(pkIds, 2000);
            for (final List<Object> sp : splitbatch) {
                String joinids = StringUtils.join(sp.toArray(), ',');
                String querySql = "select fsourcebillid from %s_dapn where fsourcebillid in (" + joinids + ")";
                querySql = String.format(querySql, tableName);
                try (DataSet ds = DB.queryDataSet(DapVoucherUtil.class.getName(), route, querySql);) {
                    while (ds.hasNext()) {
                        resultList.add(ds.next().getLong("fsourcebillid"));
                    }

                }

            }

        }
        return resultList;

    }

    /**
     * Saves the report objects and inserts the head records in two separate new transactions, so
     * each write stands apart from the other and from the caller's transaction.
     */
    private static void saveExceptionReport(DynamicObject[] report, List<DynamicObject> reportNew) {
        try (TXHandle txHandle = TX.requiresNew()) {
            SaveServiceHelper.save(report);
        }
        try (TXHandle txHandle = TX.requiresNew()) {
            final LogORM logORM = LogORM.create();
            logORM.insert(reportNew);
        }
    }


    /**
     * 生成异常报告（不含单据id）
     */
    public static void generateExceptionReport(Exception e, String billEntityNumber, String message, String templateId) {
        // hasTraceId runs outside the lock and the try, so a metadata failure there reaches the
        // caller; failures inside the try are only logged.
        boolean hasTraceId = hasTraceId();
        // The class-wide lock serializes report writes across all threads of this JVM.
        synchronized (DapVoucherUtil.class) {
            try {
                String traceId = RequestContext.get().getTraceId();
                String printError = ExceptionUtils.getExceptionStackTraceMessage(e);
                log.info(printError);
                DynamicObject report = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
                report.set(SOURCEBILL, billEntityNumber);
                // Without bill IDs, the message is stored in the bill-number and voucher-number
                // fields of the report.
                report.set(SOURCEBILLNO, message);
                report.set(GLVOUCHERNO, message);
                report.set(BUILDSTATE, "1");
                report.set("createtime", new Date());
                // The creator is the current user ID parsed as a long; a non-numeric ID throws and
                // is caught below.
                report.set("creator", Long.parseLong(RequestContext.get().getUserId()));
                if (hasTraceId) {
                    report.set("traceid", traceId);
                }
                if (StringUtils.isNotBlank(templateId)) {
                    report.set("vchtemplate_id", templateId);
                }


                // 生成异常报告记录
                Long userId = Long.parseLong(RequestContext.get().getUserId());
                String userName = getUserNameById(userId);
                List<DynamicObject> reportHeads = new ArrayList<DynamicObject>(1);
                String sourceBillName = getBillTypeNameById(billEntityNumber);
                DynamicObject reportHead = BusinessDataServiceHelper.newDynamicObject(HAED_ENTITYNAME);
                reportHead.set(SOURCEBILL, sourceBillName);
                reportHead.set(SOURCEBILLNUMBER, billEntityNumber);
                // A message over 199 characters is replaced by an empty string rather than cut,
                // and null also becomes empty.
                message = message != null ? (message.length() > 199 ? "" : message) : "";
                reportHead.set(ERRORRESULT, message);
                reportHead.set(BUILDSTATE, "1");
                reportHead.set(OPDATE, new Date());
                reportHead.set(USERNAME, userName);
                if (hasTraceId) {
                    reportHead.set("traceid", traceId);
                }
                // The head also gets the template name and number when the template is found;
                // templateId has to parse as a long here.
                if (templateId != null) {
                    Long tempId = Long.parseLong(templateId);
                    Tuple<String, String> tuple = getVchTemplateById(tempId);
                    reportHead.set(VCHTEMPLATEID, templateId);
                    if (tuple != null) {
                        reportHead.set(VCHTEMPLATE, tuple.item1);
                        reportHead.set(VCHTEMPLATENO, tuple.item2);
                    }
                }
                reportHead.set(ISEXCEPTIONREPORT, "1");
                reportHead.set(EXCEPTIONINFO, printError);
                reportHeads.add(reportHead);
                DynamicObjectCollection collection = report.getDynamicObjectCollection("entryentity");
                // Splits the stack text into entry rows of at most 1000 characters and at most 15
                // rows, so up to 15000 characters are kept. Example: 2500 characters give rows of
                // 1000, 1000 and 500. The do-while adds one row even for an empty trace.
                int index = 0, seq = 0, times = 0;
                DynamicObject entryDo;
                do {
                    entryDo = (DynamicObject) collection.getDynamicObjectType().createInstance();
                    entryDo.set("checkitem", "5");
                    entryDo.set("errlevel", "0");
                    entryDo.set("seq", seq++);
                    index = printError.length() > 1000 ? 1000 : printError.length();
                    entryDo.set("message", printError.substring(0, index));
                    // The remainder after each cut carries over to the next row; any text left
                    // after 15 rows is dropped.
                    printError = printError.substring(index);
                    collection.add(entryDo);
                    times++;
                } while (printError.length() > 0 && times < 15);
                saveExceptionReport(new DynamicObject[]{report}, reportHeads);
            } catch (Exception exc) {
                log.error(ExceptionUtils.getExceptionStackTraceMessage(exc));
            }
        }
    }

    /**
     * List views give their bill form ID, bill views give their entity ID, and any other view
     * gives null.
     */
    public static String getEntityIdFromView(IFormView view) {
        if (view instanceof IListView) {
            IListView listView = (IListView) view;
            return listView.getBillFormId();
        }
        if (view instanceof IBillView) {
            IBillView billView = (IBillView) view;
            return billView.getEntityId();
        }
        return null;
    }

    public static void addBillTypeFilter(IFormView view, List<QFilter> filterList) {
        String billType = getEntityIdFromView(view);
        addBillTypeFilter(billType, filterList);
    }

    /**
     * Adds a billType equality filter only for a non-empty bill type; null or empty leaves the
     * list unchanged.
     */
    public static void addBillTypeFilter(String billType, List<QFilter> filterList) {
        if (billType != null) {
            if (StringUtils.isNotEmpty(billType)) {
                QFilter billTypeFilter = new QFilter("billType", "=", billType);
                filterList.add(billTypeFilter);
            }
        }
    }

    /**
     * True when the ai_buildreport metadata has a traceid field. The report writers set traceid
     * only then, so they also work where the entity lacks that field.
     */
    static boolean hasTraceId() {
        MainEntityType reportEntityType = EntityMetadataCache.getDataEntityType("ai_buildreport");
        return reportEntityType.findProperty("traceid") != null;
    }

    /**
     * Groups the tracker rows of the given vouchers by bill type into a list of bill-to-voucher
     * maps. Each row goes into the first map that does not yet hold its bill, or into a new map,
     * so no map holds a bill twice. Example: rows (bill 7, voucher 1), (bill 8, voucher 1), (bill
     * 7, voucher 2) give [{7: 1, 8: 1}, {7: 2}]. The voucher number comes from the argument map
     * and reoper comes from the tracker row.
     */
    public static Map<String, List<Map<Long, Voucher>>> getBilltypeAndVoucher(Map<Long, String> vchID2BillNo) {
        String joinids = StringUtils.join(vchID2BillNo.keySet().toArray(), ',');
        return DB.query(DBRoute.of("gl"), "select fvoucherid,fbilltype,fsourcebillid,freoper from t_ai_daptracker where fvoucherid in (" + joinids + ")", new Object[] {}, e -> {
            Map<String, List<Map<Long, Voucher>>> billTypeToVouchers = new HashMap<String, List<Map<Long, Voucher>>>();
            while (e.next()) {
                String billEntityNumber = e.getString("fbilltype");
                Long billID = e.getLong("fsourcebillid");
                String reoper = e.getString("freoper");
                List<Map<Long, Voucher>> newBillToVch = billTypeToVouchers.get(billEntityNumber);
                if (newBillToVch == null) {
                    newBillToVch = new ArrayList<>();
                    billTypeToVouchers.put(billEntityNumber, newBillToVch);
                }
                Voucher vch = new Voucher();
                vch.setId(e.getLong("fvoucherid"));
                vch.setVoucherNo(vchID2BillNo.get(vch.getId()));
                vch.setReoper(reoper);
                Map<Long, Voucher> billToVch = null;
                for (Map<Long, Voucher> voucher : newBillToVch) {
                    if (!voucher.containsKey(billID)) {
                        billToVch = voucher;
                        break;
                    }
                }
                if (billToVch == null) {
                    billToVch = new HashMap<>();
                }
                billToVch.put(billID, vch);
                // A freshly created map is appended once; a map taken from the list is already
                // there.
                if (!newBillToVch.contains(billToVch)) {
                    newBillToVch.add(billToVch);
                }
            }
            return billTypeToVouchers;
        });
    }

    public static void generateExceptionReport(Exception e, String billEntityNumber, List<Object> billids, String message, Object templateId, Object bookId, Boolean eventClass) {
        // Shorthand for the overload below, with no stored stack text.
        generateExceptionReport(e, billEntityNumber, billids, message, templateId, bookId, eventClass, null);
    }

    public static void generateExceptionReport(Exception e, String billEntityNumber, List<Object> billids, String message, Object templateId, Object bookId, Boolean eventClass, Object exceptionstack) {
        // Shorthand that fills start with the current time.
        generateExceptionReport(e, billEntityNumber, billids, message, templateId, bookId, eventClass, exceptionstack, new Date());
    }

    public static void generateExceptionReport(Exception e, String billEntityNumber, List<Object> billids, String message, Object templateId, Object bookId, Boolean eventClass, Object exceptionstack, Date start) {
        // Writes one report and one head record per bill ID, with each bill's number read from the
        // bill itself. An empty ID list falls back to a single report without bill IDs. The stored
        // text is exceptionstack when it is not blank, otherwise the stack trace of e.
        if (billids.isEmpty()) {
            generateNewExceptionReport(e, billEntityNumber, message, templateId == null ? null : String.valueOf(templateId), exceptionstack);
            return;
        }
        // Event-class bills use their number field; other bills use the entity's bill-number field
        // from getBillNoFormBill. eventClass must not be null.
        String billNo = eventClass ? "number" : getBillNoFormBill(billEntityNumber);
        String selectcol = eventClass ? "id, number" : "id," + getBillNoFormBill(billEntityNumber);

        // Bill numbers are fetched for at most the first 2000 IDs, so any later bill gets a null
        // bill number. Every ID must parse as a long.
        List<Long> collect = billids.stream().limit(2000).map(
                        v -> Long.parseLong(v.toString()))
                .collect(Collectors.toList());

        // Keys are strings so that IDs given as Long or as String both match the row IDs.
        Map<Object, String> idAndNo = new HashMap<>(collect.size());
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(DapVoucherUtil.class.getName(), billEntityNumber, selectcol, new QFilter("id", "in", collect).toArray(), null)) {
            for (Row row : queryDataSet) {
                Object id = row.get("id");
                String no = row.getString(billNo);
                idAndNo.put(String.valueOf(id), no);
            }
        }
        boolean hasTraceId = hasTraceId();
        synchronized (DapVoucherUtil.class) {
            try {
                String printError = StringUtils.isBlank(exceptionstack) ? ExceptionUtils.getExceptionStackTraceMessage(e) : exceptionstack.toString();
                log.info(printError);
                DynamicObject[] result = new DynamicObject[billids.size()];

                List<DynamicObject> reportHeads = new ArrayList<DynamicObject>(billids.size());
                int index = 0;
                Long userId = Long.parseLong(RequestContext.get().getUserId());
                String traceId = RequestContext.get().getTraceId();
                String userName = getUserNameById(userId);
                // User and bill type names are looked up once, before the per-bill loop.
                String sourceBillName = getBillTypeNameById(billEntityNumber);
                for (Object id : billids) {
                    DynamicObject report = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
                    report.set(SOURCEBILL, billEntityNumber);
                    report.set(SOURCEBILLNO, idAndNo.get(String.valueOf(id)));
                    // Reapplied on every pass, but after the first pass the message is already at
                    // most 199 characters, so later passes change nothing.
                    message = message != null ? (message.length() > 199 ? "" : message) : "";
                    report.set(ERRORRESULT, message);
                    report.set(BUILDSTATE, "1");
                    report.set("createtime", new Date());
                    report.set("creator", Long.parseLong(RequestContext.get().getUserId()));
                    report.set(VCHTEMPLATE, templateId);
                    report.set(ISEXCEPTIONREPORT, true);
                    //日志信息超长问题
                    if (null != printError && printError.length() > 8000) {
                        printError = printError.substring(0, 8000);
                    }
                    report.set(EXCEPTIONINFO, printError);
                    report.set(ACCOUNTBOOKID, bookId);
                    report.set(SOURCEBILLID, id);
                    if (hasTraceId) {
                        report.set("traceid", traceId);
                    }

                    // result and reportHeads fill in step, one pair per ID, and are saved together
                    // after the loop; an ID listed twice gives two pairs.
                    result[index] = report;
                    index++;
                    DynamicObject reportHead = BusinessDataServiceHelper.newDynamicObject(HAED_ENTITYNAME);
                    reportHead.set(SOURCEBILL, sourceBillName);
                    reportHead.set(SOURCEBILLNUMBER, billEntityNumber);
                    message = message != null ? (message.length() > 199 ? "" : message) : "";
                    reportHead.set(ERRORRESULT, message);
                    reportHead.set(BUILDSTATE, "1");
                    reportHead.set(OPDATE, new Date());
                    reportHead.set(USERNAME, userName);
                    if (hasTraceId) {
                        reportHead.set("traceid", traceId);
                    }
                    if (templateId != null) {
                        Long tempId = Long.parseLong(String.valueOf(templateId));
                        Tuple<String, String> tuple = getVchTemplateById(tempId);
                        reportHead.set(VCHTEMPLATEID, templateId);
                        if (tuple != null) {
                            reportHead.set(VCHTEMPLATE, tuple.item1);
                            reportHead.set(VCHTEMPLATENO, tuple.item2);
                        }
                    }
                    reportHead.set(ISEXCEPTIONREPORT, "1");
                    reportHead.set(EXCEPTIONINFO, printError);
                    reportHead.set(ACCOUNTBOOKID, bookId);
                    reportHead.set(SOURCEBILLID, id);
                    reportHead.set(SOURCEBILLNO, idAndNo.get(String.valueOf(id)));
                    reportHeads.add(reportHead);

                }

                saveExceptionReport(result, reportHeads);
            } catch (Exception exc) {
                log.error(ExceptionUtils.getExceptionStackTraceMessage(exc));
            }

        }

    }

    /**
     * Writes a single report and a single head record with no bill ID. It uses exceptionstack when
     * that is not blank, applies the same 199 and 8000 character rules as the overload above, and
     * adds the template name and number when templateId is non-empty and the template is found.
     */
    public static void generateNewExceptionReport(Exception e, String billEntityNumber, String message, String templateId,
                                                  Object exceptionstack) {
        boolean hasTraceId = hasTraceId();
        synchronized (DapVoucherUtil.class) {
            try {
                String traceId = RequestContext.get().getTraceId();
                String printError = StringUtils.isBlank(exceptionstack) ? ExceptionUtils
                        .getExceptionStackTraceMessage(e) : exceptionstack.toString();
                        log.info(printError);
                        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
                        report.set(SOURCEBILL, billEntityNumber);
                        message = message != null ? (message.length() > 199 ? "" : message) : "";
                        report.set(ERRORRESULT, message);
                        report.set(BUILDSTATE, "1");
                        report.set("createtime", new Date());
                        report.set("creator", Long.parseLong(RequestContext.get().getUserId()));
                        if (hasTraceId) {
                            report.set("traceid", traceId);
                        }
                        report.set(VCHTEMPLATE, templateId);
                        report.set(ISEXCEPTIONREPORT, Boolean.TRUE);
                        //日志信息超长问题
                        if (null != printError && printError.length() > 8000) {
                            printError = printError.substring(0, 8000);
                        }
                        report.set(EXCEPTIONINFO, printError);
                        // 生成异常报告记录
                        DynamicObject reportHead = BusinessDataServiceHelper.newDynamicObject(HAED_ENTITYNAME);
                        String sourceBillName = getBillTypeNameById(billEntityNumber);
                        reportHead.set(SOURCEBILL, sourceBillName);
                        reportHead.set(SOURCEBILLNUMBER, billEntityNumber);
                        message = message != null ? (message.length() > 199 ? "" : message) : "";
                        reportHead.set(ERRORRESULT, message);
                        reportHead.set(BUILDSTATE, "1");
                        reportHead.set(OPDATE, new Date());
                        Long userId = Long.parseLong(RequestContext.get().getUserId());
                        reportHead.set(USERNAME, getUserNameById(userId));
                        if (hasTraceId) {
                            reportHead.set("traceid", traceId);
                        }
                        if (StringUtils.isNotEmpty(templateId)) {
                            Long id = Long.parseLong(templateId);
                            Tuple<String, String> tuple = getVchTemplateById(id);
                            reportHead.set(VCHTEMPLATEID, templateId);
                            if (tuple != null) {
                                reportHead.set(VCHTEMPLATE, tuple.item1);
                                reportHead.set(VCHTEMPLATENO, tuple.item2);
                            }
                        }
                        reportHead.set(ISEXCEPTIONREPORT, "1");
                        reportHead.set(EXCEPTIONINFO, printError);

                        List<DynamicObject> reportHeads = new ArrayList<DynamicObject>(1);
                        reportHeads.add(reportHead);
                        saveExceptionReport(new DynamicObject[]{report}, reportHeads);
            } catch (Exception exc) {
                log.error(ExceptionUtils.getExceptionStackTraceMessage(exc));
            }

        }

    }

    /**
     * Passes an empty stack text, so the stack trace of e is always used.
     */
    public static void generateNewExceptionReport(Exception e, String billEntityNumber, String message, String templateId) {

        generateNewExceptionReport(e, billEntityNumber, message, templateId, "");

    }

    /**
     * Returns the name of the bill-number field for a bill type and caches it in the thread cache,
     * keyed by the bill type string itself. When no metadata is found it falls back to billno, and
     * that fallback is cached too. The metadata is cast to BillEntityType, so the number has to
     * name a bill entity.
     */
    public static String getBillNoFormBill(String billtype) {
        String billno = "billno";
        if (ThreadCache.exists(billtype)) {
            billno = (String) ThreadCache.get(billtype);
        } else {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billtype);
            if (dataEntityType != null) {
                BillEntityType billEntityType = (BillEntityType) dataEntityType;
                billno = billEntityType.getBillNo();
            }
            ThreadCache.put(billtype, billno);
        }
        return billno;

    }

    // 根据id查name，使用本地缓存

    public static String getUserNameById(Long id) {
        // A cache hit needs a non-empty name. An unknown user caches null, so every later call for
        // that user queries bos_user again.
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.USER, BuildreportConfigContainer, id);
        String userName = LocalCacheHelper.get(cacheKey, String.class);
        if (StringUtils.isNotEmpty(userName)) {
            return userName;
        }
        QFilter filter;
        filter = new QFilter("id", "=", id);
        DynamicObject object = QueryServiceHelper.queryOne("bos_user", "id,name", new QFilter[]{filter});
        if (object != null) {
            userName = (String) object.get("name");
        }
        LocalCacheHelper.put(cacheKey, userName);
        return userName;

    }

    /**
     * Cached by template ID. A found template gives a tuple of name and number; otherwise null is
     * cached and returned.
     */
    public static Tuple<String, String> getVchTemplateById(Long id) {
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.VCHTEMPALTE, BuildreportConfigContainer, id);
        Tuple<String, String> tuple = (Tuple<String, String>) LocalCacheHelper.get(cacheKey, Tuple.class);
        if (StringUtils.isNotBlank(tuple)) {
            return tuple;
        }
        DynamicObject object = QueryServiceHelper.queryOne("ai_vchtemplate", "id,name,number", new QFilter[]{new QFilter("id", "=", id)});
        if (object != null) {
            tuple = new Tuple<String, String>(object.getString("name"), object.getString("number"));
        }
        LocalCacheHelper.put(cacheKey, tuple);
        return tuple;
    }

    /**
     * Looks up the display name by entity number in bos_entityobject, using the same cache rule as
     * getUserNameById.
     */
    public static String getBillTypeNameById(String id) {
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.BILLTYPE, BuildreportConfigContainer, id);
        String billTypeName = LocalCacheHelper.get(cacheKey, String.class);
        if (StringUtils.isNotEmpty(billTypeName)) {
            return billTypeName;
        }
        DynamicObject object = QueryServiceHelper.queryOne("bos_entityobject", "number,name", new QFilter[]{new QFilter("number", "=", id)});
        if (object != null) {
            billTypeName = (String) object.get("name");
        }
        LocalCacheHelper.put(cacheKey, billTypeName);
        return billTypeName;
    }


    /**
     * Wrapper with no bill ID range; a null periodId covers every period.
     */
    public static DataSet queryBillId_VchGenerated(final String billType, final Collection<Long> orgId, final Long periodId) {
        return queryBillIdVchWithLimitId(billType, orgId, periodId, null, null);
    }

    /**
     * 通过单据类型，会计主体，期间查询生成的业务单据id
     */
    public static DataSet queryBillIdVchWithLimitId(final String billType, final Collection<Long> orgId, final Long periodId, final Long smallBillId, final Long bigBillId) {

        // Returns an open DataSet that the caller must close. The two branches are joined with
        // UNION, which removes duplicates, so a bill tracked in both tables appears once.
        final SqlBuilder sql = new SqlBuilder();
        sql.append("select fsourcebillid billid from t_ai_daptracker where fbilltype = ?", new Object[]{billType});
        sql.appendIn(" and forgid ", orgId.toArray());
        if (null != periodId) {
            sql.append(" and fperiodid = ?", new Object[]{periodId});
        }
        // 增加反向生成开关
        if ("true".equalsIgnoreCase(SysParamConfig.get("ai.dap.open.reverse.voucher"))) {
            sql.append(" and freverseflag = ? ", new Object[]{"0"});
        }
        // The inclusive ID range applies only when both bounds are given; a single bound is
        // ignored.
        if (null != smallBillId && null != bigBillId) {
            sql.append(" and fsourcebillid >= ?", new Object[]{smallBillId});
            sql.append(" and fsourcebillid <= ?", new Object[]{bigBillId});
        }
        sql.append(" union ", new Object[0]);
        sql.append("select t1.fsrc_billid billid from t_fah_evt_tracker t1 join t_fah_ae_headers t2 on t1.fxla_header_id = t2.fid",
                new Object[0]);
        sql.append(" where t1.fsrc_billtype = ? ", new Object[]{billType});
        sql.append(" and t1.fstatus = ?", new Object[]{"4"});
        sql.append(" and t1.fReverseFlag = ?", new Object[]{"0"});
        if (null != periodId) {
            sql.append(" and t2.fperiodid = ?", new Object[]{periodId});
        }
        // The event branch takes period and organization from the joined header, not from the
        // tracker row.
        sql.appendIn(" and t2.forgid ", orgId.toArray());
        if (null != smallBillId && null != bigBillId) {
            sql.append(" and t1.fsrc_billid >= ?", new Object[]{smallBillId});
            sql.append(" and t1.fsrc_billid <= ?", new Object[]{bigBillId});
        }

        return DB.queryDataSet("queryBillId_VchGenerated", AI, sql);
    }


     /**
     * 修改单据反写插件的是否过滤为否
     *
     */
    public static void updatePluginImpValidate(String pluginPath) {
        // Loads every config whose entry rows contain the path, sets impvalidate to false on each
        // matching row, and saves the configs. It then drops the cached plugin map so the next
        // getWriteBackPlugins call rebuilds it from the saved data. A blank path does nothing.
        if (StringUtils.isBlank(pluginPath)) {
            return;
        }
        QFilter pluginFilter = new QFilter("entryentity.path", "=", pluginPath);
        final DynamicObject[] ds = BusinessDataServiceHelper.load("ai_dapconfig", "billentity.id,writebackplugin,entryentity,entryentity.path,entryentity.seq,entryentity.impvalidate", new QFilter[] {pluginFilter});

        for (DynamicObject d : ds) {
            DynamicObjectCollection entryentity = d.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : entryentity) {
                String path = entity.getString("path");
                if (pluginPath.equals(path)) {
                    entity.set("impvalidate", false);
                }
            }
        }
        SaveServiceHelper.update(ds);
        AppCache.get("ai").remove("ai-dap-writebackplugin");

    }

}
