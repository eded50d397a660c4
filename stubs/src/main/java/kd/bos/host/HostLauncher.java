// Stand-in of the host platform: the launcher that plays the host's part for one job.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.base.AbstractBasedataController;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Reads a job file (JSON) holding what the host would have and what to run, runs it as the host
 * would, and prints what the host would show. The sections, all optional:
 * <ul>
 * <li>"context": the request's userId, accountId, tenantId.</li>
 * <li>"entities", "data": the host's metadata and rows (format: {@link DataStore}).</li>
 * <li>"sql": {"table": [{"column": value, ...}, ...]}, rows inserted before the run.</li>
 * <li>"cachedDataSets": {"key": data set}, the algo cache; a data set is
 * {"fields": {"id": "LongType", ...}, "rows": [[1, ...], ...]}.</li>
 * <li>"replies": [{"cloud", "app", "service", "method", "reply", "replyType", "encoding"}], what
 * another app's service answers. The reply is converted to replyType when one is given (a data set
 * for kd.bos.algo.DataSet); with the encoding "java-base64" it is sent as the Base64 text of its
 * Java serialization; a reply {"call": {...}} is the value that static method gives.</li>
 * <li>"call": {"class", "method", "args", "argTypes", "new"}, a static method, or an instance
 * method on an instance made with the constructor taking "new" (or none); after a void call the
 * instance is shown. argTypes picks among overloads taking as many arguments. A RequestContext
 * argument is the caller's context; a Callable argument is a task given as {"call": {...}}; a
 * DynamicObject argument is {"entity", "id"}, that entity of the store, whose fields the call
 * changed are shown after it (as "convert" shows them).</li>
 * <li>"list": {"entity", "controller", "filters" (QFilter.of text, or
 * {"property", "cp", "value"}), "customParams", "fields"}, a
 * base-data list being built with its controller.</li>
 * <li>"systemProperties", "appCache": system properties and another app's cache entries, set first;
 * see {@link #systemProperties} and {@link #appCache}.</li>
 * <li>"form", "operation", "convert", "filter", "http", "message", "then": see the methods of
 * those names, {@link #conversion} for "convert" (a form with its events, an entity operation, a
 * BOTP conversion, a custom filter compare type, a servlet request, a queue message, and calls and
 * SQL queries run last).</li>
 * <li>"productLines": true, the product lines the host finds; see {@link #productLines}.</li>
 * </ul>
 */
public class HostLauncher {

    private final PrintStream out;
    /** How many of the recorded calls and queued and published messages are printed. */
    private int callsShown;
    private int queuedShown;
    private int publishedShown;

    public HostLauncher(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: HostLauncher <job file>");
            System.exit(2);
        }
        new HostLauncher(System.out).run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
    }

    /** Runs one job file's text and gives back what the called code returned (null when it threw). */
    public Object run(String jobText) throws Exception {
        JSONObject job = JSON.parseObject(jobText, Feature.OrderedField);
        DispatchServiceHelper.reset();
        ECServiceHelper.getQueued().clear();
        kd.bos.mq.MQFactory.getPublished().clear();
        callsShown = 0;
        queuedShown = 0;
        publishedShown = 0;
        DataStore.reset();
        DB.reset();
        CacheFactory.reset();
        ThreadCache.clear();
        RequestContext.set(null);
        JSONObject context = job.getJSONObject("context");
        if (context != null) {
            RequestContext ctx = RequestContext.get();
            ctx.setUserId(context.getLongValue("userId"));
            ctx.setAccountId(context.getString("accountId"));
            ctx.setTenantId(context.getString("tenantId"));
        }
        DataStore.load(job.getJSONObject("entities"), job.getJSONObject("data"));
        JSONObject sql = job.getJSONObject("sql");
        if (sql != null) {
            for (String table : sql.keySet()) {
                insertRows(table, sql.getJSONArray(table));
            }
        }
        JSONArray replies = job.getJSONArray("replies");
        if (replies != null) {
            for (int i = 0; i < replies.size(); i++) {
                JSONObject r = replies.getJSONObject(i);
                DispatchServiceHelper.putReply(r.getString("cloud"), r.getString("app"), r.getString("service"),
                        r.getString("method"), reply(r));
            }
        }
        JSONObject cached = job.getJSONObject("cachedDataSets");
        if (cached != null) {
            for (String key : cached.keySet()) {
                Algo.putCacheDataSet(key, dataSet(cached.getJSONObject(key)));
            }
        }
        systemProperties(job.getJSONObject("systemProperties"));
        JSONObject appCache = job.getJSONObject("appCache");
        if (appCache != null) {
            appCache(appCache);
        }
        Object result = null;
        JSONObject call = job.getJSONObject("call");
        if (call != null) {
            result = call(call);
        }
        JSONObject list = job.getJSONObject("list");
        if (list != null) {
            result = list(list);
        }
        JSONObject form = job.getJSONObject("form");
        if (form != null) {
            result = form(form);
        }
        JSONObject operation = job.getJSONObject("operation");
        if (operation != null) {
            result = operation(operation);
        }
        JSONObject convert = job.getJSONObject("convert");
        if (convert != null) {
            result = conversion(convert);
        }
        JSONObject filter = job.getJSONObject("filter");
        if (filter != null) {
            result = filter(filter);
        }
        JSONObject http = job.getJSONObject("http");
        if (http != null) {
            result = http(http);
        }
        JSONObject message = job.getJSONObject("message");
        if (message != null) {
            result = message(message);
        }
        if (job.getBooleanValue("productLines")) {
            result = productLines();
        }
        // "then" runs last, after every other section
        JSONArray then = job.getJSONArray("then");
        if (then != null) {
            result = then(then);
        }
        return result;
    }

    /**
     * A form, bill or list opened as the host opens it, then the events that the job names:
     * <pre>
     * "form": {"formId": "psa_bill", "kind": "form" | "bill" | "list" | "parameter",
     *          "entity": "psa_bill", "plugins": ["a.b.Plugin"], "controls": {"tvfunctions": "TreeView"},
     *          "id": 1 | "values": {"billstatus": "A", "entryentity": [{...}]},
     *          "selected": [1, 2], "orgId": 100, "customParams": {...},
     *          "parent": {a form of the same shape, opened first as this one's parent view},
     *          "forms": {"ide_panel": {a form this one opens: kind, entity, plugins, controls, id, values, ...}},
     *          "events": [...]}
     * </pre>
     * The form's data is the row of its entity ("entity", default formId; metadata from "entities")
     * of that "id" in the store, or a new row with "values"; "selected" are a list's selected ids,
     * "orgId" a parameter form's org. The plug-ins are made by class name and get initialize,
     * registerListener, afterCreateNewData (new data only) and afterBindData. "controls" names the
     * class of a control (Label, Button, TreeView, ...) where the field's type does not tell it.
     * A form that the code opens (showForm) opens the same way from its entry in "forms" (the
     * plug-ins added to its show parameter come too); one with no entry opens empty.
     * The events, in order:
     * <ul>
     * <li>{"propertyChanged": "field", "value": v, "row": 0}: the user sets the field.</li>
     * <li>{"click": "btnok"}: the user clicks the control.</li>
     * <li>{"treeNodeClick": "tvfunctions", "nodeId": "func.x1"}: the user clicks the tree's node.</li>
     * <li>{"select": [1, 2]}: the user selects the list's rows of those ids (none for []).</li>
     * <li>{"beforeF7Select": "field"}: the user opens the base-data field's picker; its filters are printed.</li>
     * <li>{"operation": "submit", "option": {"name": "value"}}: the toolbar button of the operation
     * of that key in the entity's "operations"; the class named by its "formOperate" runs it, else
     * the host's (ImportData for type importdata, FormOperate for donothing, refresh and close, an
     * entity operation through OperationServiceHelper.executeOperate for the others).</li>
     * <li>{"confirmCallBack": "Yes"}: the open confirm box is answered (Yes, No, OK, Cancel).</li>
     * <li>{"closedCallBack": data, "actionId": "a"}: the last form opened with a close call-back (of
     * that action id, when given) closes returning the data.</li>
     * </ul>
     * Printed: "open ..." and "event ..." lines, each followed by what the views were asked to show
     * or change, one line each ("formId: tip ...", "formId: show form ...", "formId: value f = v",
     * "formId: visible false k", "formId: return data to parent ...", "formId: close", ...), the
     * calls made to other apps' services ("dispatched ...") and any error the event ended in.
     */
    private Object form(JSONObject form) throws Exception {
        SessionManager.reset();
        SessionManager session = SessionManager.getCurrent();
        JSONObject forms = form.getJSONObject("forms");
        if (forms != null) {
            for (String formId : forms.keySet()) {
                session.defineForm(formId, forms.getJSONObject(formId));
            }
        }
        int[] printed = new int[1];
        FormView view;
        try {
            JSONObject parentForm = form.getJSONObject("parent");
            FormView parent = parentForm == null ? null : openForm(session, parentForm, null, printed);
            view = openForm(session, form, parent, printed);
        } catch (RuntimeException e) {
            out.println("error " + e.getClass().getName() + ": " + e.getMessage());
            return null;
        }
        JSONArray events = form.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            JSONObject event = events.getJSONObject(i);
            out.println("event " + event.toJSONString());
            try {
                formEvent(view, event);
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                printFormRecords(session, printed);
                out.println("error " + cause.getClass().getName() + ": " + cause.getMessage());
                continue;
            }
            printFormRecords(session, printed);
        }
        return view;
    }

    private FormView openForm(SessionManager session, JSONObject form, FormView parent,
            int[] printed) {
        String formId = form.getString("formId");
        String kind = form.getString("kind") == null ? "form" : form.getString("kind");
        session.defineForm(formId, form);
        FormShowParameter parameter = "bill".equals(kind) ? new BillShowParameter()
                : "list".equals(kind) ? new ListShowParameter() : new FormShowParameter();
        parameter.setFormId(formId);
        JSONObject customParams = form.getJSONObject("customParams");
        if (customParams != null) {
            for (String key : customParams.keySet()) {
                parameter.setCustomParam(key, longs(customParams.get(key)));
            }
        }
        out.println("open " + kind + " " + formId + (form.containsKey("id") ? " id " + form.get("id") : ""));
        FormView view;
        try {
            view = session.open(parameter, parent);
        } finally {
            printFormRecords(session, printed);
        }
        return view;
    }

    private void formEvent(FormView view, JSONObject event) {
        if (event.containsKey("propertyChanged")) {
            Object value = longs(event.get("value"));
            view.getModel().setValue(event.getString("propertyChanged"), value, event.getIntValue("row"));
        } else if (event.containsKey("click")) {
            view.getControl(event.getString("click")).click();
        } else if (event.containsKey("treeNodeClick")) {
            ((TreeView) view.getControl(event.getString("treeNodeClick"))).treeNodeClick(event.get("nodeId"));
        } else if (event.containsKey("beforeF7Select")) {
            String key = event.getString("beforeF7Select");
            ListShowParameter list = ((BasedataEdit) view.getControl(key)).beforeF7Select();
            out.println("F7 " + key + " list " + list.getFormId() + " filters " + list.getListFilterParameter().getQFilters()
                    + (list.getListFilterParameter().getFilter() == null ? "" : " filter " + list.getListFilterParameter().getFilter()));
        } else if (event.containsKey("operation")) {
            OperateOption option = event.getJSONObject("option") == null ? null : option(event.getJSONObject("option"));
            view.invokeOperation(event.getString("operation"), option);
        } else if (event.containsKey("select")) {
            ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
            rows.clear();
            for (Object id : event.getJSONArray("select")) {
                rows.add(new ListSelectedRow(longs(id)));
            }
        } else if (event.containsKey("confirmCallBack")) {
            view.answerConfirm(MessageBoxResult.valueOf(event.getString("confirmCallBack")));
        } else if (event.containsKey("closedCallBack")) {
            view.closeChild(event.getString("actionId"), longs(event.get("closedCallBack")));
        } else {
            throw new IllegalArgumentException("Unknown form event " + event.toJSONString());
        }
    }

    /** Prints what the views recorded and the calls made since the last print. */
    private void printFormRecords(SessionManager session, int[] printed) {
        List<String> records = session.getRecords();
        for (; printed[0] < records.size(); printed[0]++) {
            out.println("  " + records.get(printed[0]));
        }
        printCalls("  ");
    }

    /** The JSON value with its whole numbers as Long, as the host's code gets ids. */
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject(true);
            for (String key : ((JSONObject) value).keySet()) {
                copy.put(key, longs(((JSONObject) value).get(key)));
            }
            return copy;
        } else if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (Object item : (JSONArray) value) {
                copy.add(longs(item));
            }
            return copy;
        }
        return value;
    }

    /**
     * An entity operation run through the host's operation pipeline, on bills of the store:
     * <pre>
     * "operation": {"entity": "pm_bill", "key": "submit", "ids": [1, 2], "option": {"name": "value"}}
     * </pre>
     * The ids go to OperationServiceHelper.executeOperate with the option's variables, as the host
     * runs an operation by primary keys; the service runs on the bills of those ids in the store.
     * The operation is bound in the entity's metadata (see DataStore: "service", "rules",
     * "validators", "tasks"). Printed: the pipeline's steps (service, validators and their messages
     * per bill, transaction, rules, tasks, release, log), the calls to other apps' services, the
     * messages queued or published, then the result: success, success ids, bill numbers, message and
     * each error or validation info; or the exception the operation threw.
     */
    private Object operation(JSONObject operation) throws Exception {
        String entity = operation.getString("entity");
        String key = operation.getString("key");
        JSONArray ids = operation.getJSONArray("ids") == null ? new JSONArray() : operation.getJSONArray("ids");
        OperateOption option = option(operation.getJSONObject("option"));
        Object[] pks = ((List<?>) longs(ids)).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entity));
        List<Object> loaded = new ArrayList<>();
        for (DynamicObject bill : bills) {
            loaded.add(bill.getPkValue());
        }
        out.println("operation " + key + " on " + entity + " bills " + show(loaded) + " option " + option);
        EntityOperateService.getSteps().clear();
        OperationResult result = null;
        Throwable thrown = null;
        try {
            result = OperationServiceHelper.executeOperate(key, entity, pks, option);
        } catch (RuntimeException e) {
            thrown = e;
        }
        for (String step : EntityOperateService.getSteps()) {
            out.println("  " + step);
        }
        printCalls("");
        if (thrown != null) {
            out.println("error " + thrown.getClass().getName() + ": " + thrown.getMessage());
            return null;
        }
        out.println("result success " + result.isSuccess() + ", success ids " + show(result.getSuccessPkIds())
                + ", bill numbers " + show(result.getBillNos()) + ", message " + result.getMessage());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            String level = info instanceof OperateErrorInfo
                    ? ((OperateErrorInfo) info).getErrorLevel() : "Info";
            out.println("  " + level + " on " + info.getPkValue() + ": " + info.getMessage());
        }
        return result;
    }

    /**
     * Further steps, run in order after the other sections:
     * <pre>
     * "then": [{"call": {...}}, {"query": "select fid, fisvoucher from t_cas_recbill order by fid"}]
     * </pre>
     * A call runs as the "call" section does (and prints the same). A query runs on the host's
     * database; printed: "query ..." and then its rows, one line each, the column values in order.
     */
    private Object then(JSONArray steps) throws Exception {
        Object result = null;
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.containsKey("call")) {
                result = call(step.getJSONObject("call"));
                continue;
            }
            String sql = step.getString("query");
            out.println("query " + sql);
            List<List<Object>> rows = DB.query(DBRoute.of("sys"), sql, null, (java.sql.ResultSet rs) -> {
                List<List<Object>> read = new ArrayList<>();
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int c = 1; c <= columns; c++) {
                        Object value = rs.getObject(c);
                        row.add(value instanceof java.sql.Clob ? rs.getString(c) : value);
                    }
                    read.add(row);
                }
                return read;
            });
            for (List<Object> row : rows) {
                out.println("  " + show(row));
            }
        }
        return result;
    }

    /** The system properties that the last job set. */
    private static final java.util.Set<String> SYSTEM_PROPERTIES = new java.util.HashSet<>();

    /**
     * Settings read from the process's system properties (such as the event accounting switches),
     * set before the other sections run:
     * <pre>
     * "systemProperties": {"fah.evt.operate.v1.enable": "true"}
     * </pre>
     * Those that an earlier job set are cleared first, also when a job has none.
     */
    private static void systemProperties(JSONObject properties) {
        for (String name : SYSTEM_PROPERTIES) {
            System.clearProperty(name);
        }
        SYSTEM_PROPERTIES.clear();
        if (properties != null) {
            for (String name : properties.keySet()) {
                System.setProperty(name, properties.getString(name));
                SYSTEM_PROPERTIES.add(name);
            }
        }
    }

    /**
     * Values that another app's service left in its app cache (kd.bos.entity.cache.AppCache), put
     * before the other sections run:
     * <pre>
     * "appCache": {"gl": {"accSys_page1_perviewvoucher": "text", ...}}
     * </pre>
     */
    private static void appCache(JSONObject apps) {
        for (String app : apps.keySet()) {
            JSONObject values = apps.getJSONObject(app);
            for (String key : values.keySet()) {
                kd.bos.entity.cache.AppCache.get(app).put(key, values.get(key));
            }
        }
    }

    /**
     * A conversion (BOTP) of source bills into target bills, its plug-ins' events raised as the host
     * raises them:
     * <pre>
     * "convert": {"source": "ar_finarbill", "target": "cas_recbill", "ids": [10, 11],
     *             "plugins": ["a.b.SomeConvertPlugIn"]}
     * </pre>
     * The target bills are the bills of those ids in the store, as the conversion rule's field
     * mapping made them from the source bills. Each plug-in (made by class name, told the target
     * entity) gets afterCreateTarget, then afterConvert, on the target bills. Printed: the
     * conversion, the calls to other apps' services, then each target bill's fields that the events
     * changed ("cas_recbill#10: field = value, ...", entry rows below it as "entry[0]: ..."); or the
     * error an event threw. Nothing is saved.
     */
    private Object conversion(JSONObject convert) throws Exception {
        String target = convert.getString("target");
        kd.bos.entity.MainEntityType targetType = EntityMetadataCache.getDataEntityType(target);
        JSONArray ids = convert.getJSONArray("ids") == null ? new JSONArray() : convert.getJSONArray("ids");
        DynamicObject[] bills = BusinessDataServiceHelper.load(((List<?>) longs(ids)).toArray(), targetType);
        kd.bos.entity.ExtendedDataEntitySet set = new kd.bos.entity.ExtendedDataEntitySet();
        List<Object> loaded = new ArrayList<>();
        for (DynamicObject bill : bills) {
            set.add(target, new kd.bos.entity.ExtendedDataEntity(bill));
            loaded.add(bill.getPkValue());
        }
        out.println("convert " + convert.getString("source") + " to " + target + " bills " + show(loaded));
        try {
            JSONArray plugins = convert.getJSONArray("plugins");
            List<kd.bos.entity.botp.plugin.AbstractConvertPlugIn> plugIns = new ArrayList<>();
            for (int i = 0; plugins != null && i < plugins.size(); i++) {
                kd.bos.entity.botp.plugin.AbstractConvertPlugIn plugIn = (kd.bos.entity.botp.plugin.AbstractConvertPlugIn)
                        Class.forName(plugins.getString(i)).getConstructor().newInstance();
                plugIn.setTgtMainType(targetType);
                plugIns.add(plugIn);
            }
            for (kd.bos.entity.botp.plugin.AbstractConvertPlugIn plugIn : plugIns) {
                plugIn.afterCreateTarget(new kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs(set));
            }
            for (kd.bos.entity.botp.plugin.AbstractConvertPlugIn plugIn : plugIns) {
                plugIn.afterConvert(new kd.bos.entity.botp.plugin.args.AfterConvertEventArgs(set));
            }
        } catch (RuntimeException e) {
            printCalls("");
            out.println("error " + e.getClass().getName() + ": " + e.getMessage());
            return null;
        }
        printCalls("");
        for (DynamicObject bill : bills) {
            printChanges(target + "#" + bill.getPkValue(), bill, "");
        }
        return bills;
    }

    /** Prints the fields of the entity changed since it was loaded, and those of its entry rows below it. */
    private void printChanges(String name, DynamicObject entity, String indent) {
        entity.acceptChanges();
        List<String> changed = new ArrayList<>();
        List<kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty> entries = new ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : entity.getDataEntityType().getProperties()) {
            if (property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                entries.add((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) property);
            } else if (entity.getLastDirty().get(property.getOrdinal())) {
                Object value = entity.get(property);
                changed.add(property.getName() + " = " + (value instanceof DynamicObject
                        ? ((DynamicObject) value).getDataEntityType().getName() + "#" + ((DynamicObject) value).getPkValue()
                        : value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).toPlainString() : show(value)));
            }
        }
        out.println(indent + name + ": " + (changed.isEmpty() ? "unchanged" : String.join(", ", changed)));
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty entry : entries) {
            List<DynamicObject> rows = entity.getDynamicObjectCollection(entry.getName());
            for (int i = 0; i < rows.size(); i++) {
                printChanges(entry.getName() + "[" + i + "]", rows.get(i), indent + "  ");
            }
        }
    }

    /**
     * A list filter row of a custom compare type, parsed as the host's filter engine does:
     * <pre>
     * "filter": {"entity": "cal_costrecord", "parser": "a.b.SomeComparePlugin",
     *            "rows": [{"field": "calorg.id", "values": ["100"]},
     *                     {"field": "costaccount.id", "filter": "costaccount.id = 501"},
     *                     {"field": "bookdate", "compareType": "1889914094103231488"}],
     *            "row": 2}
     * </pre>
     * Each row is a field of the entity (a path; the property it ends at comes from the metadata),
     * its compare type id, the values the user gave and the filter the host built for it ("filter",
     * QFilter.of text; none when not given). The parser (made by class name) gets the entity, all the
     * rows and the row of index "row" (default the last), and gives that row's filter. Printed: the
     * filter, the calls to other apps' services, then the ids of the entity's rows that the filter
     * selects; or the error the parser threw.
     */
    private Object filter(JSONObject filter) throws Exception {
        String entity = filter.getString("entity");
        kd.bos.entity.MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JSONArray specs = filter.getJSONArray("rows");
        List<kd.bos.entity.filter.FilterRow> rows = new ArrayList<>();
        for (int i = 0; i < specs.size(); i++) {
            JSONObject spec = specs.getJSONObject(i);
            String field = spec.getString("field");
            kd.bos.dataentity.metadata.IDataEntityProperty property = null;
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType owner = type;
            for (String part : field.split("\\.")) {
                property = owner == null ? null : owner.getProperty(part);
                owner = property instanceof kd.bos.entity.property.BasedataProp
                        ? EntityMetadataCache.getDataEntityType(((kd.bos.entity.property.BasedataProp) property).getBaseEntityId())
                        : property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty
                        ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) property).getItemType() : null;
            }
            JSONArray values = spec.getJSONArray("values");
            rows.add(new kd.bos.entity.filter.FilterRow(new kd.bos.entity.filter.FilterField(field, property),
                    new kd.bos.entity.filter.CompareType(spec.getString("compareType")),
                    values == null ? new ArrayList<>() : values.toJavaList(String.class),
                    new kd.bos.entity.filter.FilterResult(spec.containsKey("filter") ? QFilter.of(spec.getString("filter")) : null)));
        }
        kd.bos.entity.filter.FilterRow row = rows.get(filter.containsKey("row") ? filter.getIntValue("row") : rows.size() - 1);
        out.println("filter " + entity + " row " + row.getFilterField().getFieldName() + " compare type "
                + row.getCompareType().getId() + " by " + filter.getString("parser"));
        Method getQFilter = kd.bos.entity.filter.AbstractFilterContantParser.class.getDeclaredMethod("getQFilter",
                kd.bos.entity.filter.FilterContantParserArgs.class);
        getQFilter.setAccessible(true);
        QFilter parsed;
        try {
            parsed = (QFilter) getQFilter.invoke(Class.forName(filter.getString("parser")).getConstructor().newInstance(),
                    new kd.bos.entity.filter.FilterContantParserArgs(type, rows, row));
        } catch (InvocationTargetException e) {
            printCalls("");
            out.println("error " + e.getCause().getClass().getName() + ": " + e.getCause().getMessage());
            return null;
        }
        out.println("filter " + parsed);
        printCalls("");
        List<Object> selected = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(entity, "id", new QFilter[]{parsed}, "id")) {
            selected.add(r.get("id"));
        }
        out.println("selects " + show(selected));
        return parsed;
    }

    /**
     * An HTTP request to a servlet of the host's open API, handed to it as the host's web
     * container does:
     * <pre>
     * "http": {"servlet": "a.b.SomeServlet", "method": "POST", "params": {"clientId": "c1"},
     *          "headers": {"Accept": "text/event-stream"}, "body": {...} | "text",
     *          "cache": {"key": "text" | ["item", ...]}}
     * </pre>
     * "cache" fills the distributed cache before the request (a list for a list key). The servlet
     * (made by class name) gets doAction with a request and a response of the launcher's own. The
     * request may go async (startAsync); the launcher then waits until it completes, or calls the
     * listeners' onTimeout when it has not completed within its timeout (default 30 s). The
     * response is committed at its first flush; status, headers and content type set after that are
     * ignored, as a container ignores them (the content type and the character encoding are shown
     * among the headers). Printed: the request, the calls to other apps'
     * services, then the status, the content type and headers, and the body as one JSON string.
     */
    private Object http(JSONObject http) throws Exception {
        kd.bos.cache.DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        JSONObject cached = http.getJSONObject("cache");
        for (String key : cached == null ? Collections.<String>emptySet() : cached.keySet()) {
            Object value = cached.get(key);
            if (value instanceof JSONArray) {
                cache.addList(key, ((JSONArray) value).toJavaList(String.class).toArray(new String[0]));
            } else {
                cache.put(key, (String) value);
            }
        }
        JSONObject params = http.getJSONObject("params") == null ? new JSONObject() : http.getJSONObject("params");
        JSONObject headers = http.getJSONObject("headers") == null ? new JSONObject() : http.getJSONObject("headers");
        Object body = http.get("body");
        byte[] bytes = (body == null ? "" : body instanceof String ? (String) body : JSON.toJSONString(body))
                .getBytes(StandardCharsets.UTF_8);
        String url = "http://host/" + http.getString("servlet");
        out.println("http " + http.getString("method") + " " + http.getString("servlet") + " params " + params.toJSONString());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Map<String, String> responseHeaders = new LinkedHashMap<>();
        int[] status = {200};
        boolean[] committed = {false};
        long[] timeout = {30000L};
        java.util.concurrent.CountDownLatch completed = new java.util.concurrent.CountDownLatch(1);
        List<javax.servlet.AsyncListener> listeners = new ArrayList<>();
        Object[] async = {null};
        // Each byte goes to the in-memory buffer under its lock, and flush only marks the response
        // committed. A container's stream would send the bytes to the client at that point; here
        // they are read back only after doAction returns and the async wait ends.
        javax.servlet.ServletOutputStream stream = new javax.servlet.ServletOutputStream() {
            @Override
            public void write(int b) {
                synchronized (written) {
                    written.write(b);
                }
            }

            @Override
            public void flush() {
                committed[0] = true;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            // The listener is dropped and never called. A container calls its onWritePossible
            // first when the listener is set and again whenever writing can go on, so a servlet
            // that writes only from that call writes nothing here.
            @Override
            public void setWriteListener(javax.servlet.WriteListener listener) {
            }
        };
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(bytes);
        javax.servlet.ServletInputStream input = new javax.servlet.ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            // The listener is dropped, unlike a container, which calls its onDataAvailable and
            // onAllDataRead. The body can be read only by plain reads, which never block because
            // it is all in memory.
            @Override
            public void setReadListener(javax.servlet.ReadListener listener) {
            }
        };
        Object[] self = new Object[2];
        // Only the calls named below are answered. Every other response method, such as getWriter,
        // sendError, sendRedirect or getHeader, throws UnsupportedOperationException through
        // objectMethod, where a container's response supports them all.
        java.lang.reflect.InvocationHandler responseCalls = (proxy, m, args) -> {
            String name = m.getName();
            boolean settable = !committed[0];
            switch (name) {
                case "setStatus":
                    if (settable) {
                        status[0] = (Integer) args[0];
                    }
                    return null;
                case "setContentType":
                // The character encoding is kept as its own Character-Encoding entry, and
                // Content-Type is stored exactly as given; a container instead adds the charset to
                // the Content-Type header. A later call with the same header name replaces the
                // stored value, so addHeader replaces here, where a container sends a second
                // value.
                case "setCharacterEncoding":
                case "setHeader":
                case "addHeader":
                    if (settable) {
                        String header = name.equals("setContentType") ? "Content-Type"
                                : name.equals("setCharacterEncoding") ? "Character-Encoding" : (String) args[0];
                        responseHeaders.put(header, (String) args[args.length - 1]);
                    }
                    return null;
                // Ignored, where a container sizes its buffer and throws IllegalStateException
                // once content has been written.
                case "setBufferSize":
                    return null;
                case "getOutputStream":
                    return stream;
                case "flushBuffer":
                    committed[0] = true;
                    return null;
                case "isCommitted":
                    return committed[0];
                default:
                    return objectMethod(proxy, m, args, "response");
            }
        };
        // setTimeout and addListener only record, and complete only releases the wait after
        // doAction. A container would also finish the response and call each listener's
        // onComplete, which no listener gets here. getTimeout, dispatch, start and the other
        // AsyncContext methods throw UnsupportedOperationException.
        java.lang.reflect.InvocationHandler asyncCalls = (proxy, m, args) -> {
            switch (m.getName()) {
                case "setTimeout":
                    timeout[0] = (Long) args[0];
                    return null;
                case "addListener":
                    listeners.add((javax.servlet.AsyncListener) args[0]);
                    return null;
                case "getResponse":
                    return self[1];
                case "getRequest":
                    return self[0];
                case "complete":
                    completed.countDown();
                    return null;
                default:
                    return objectMethod(proxy, m, args, "async context");
            }
        };
        // Only these request methods answer; getParameterMap, getReader, getContentType,
        // getQueryString and the rest throw UnsupportedOperationException. getHeader looks the
        // name up exactly as keyed in the job, where a container matches header names without
        // regard to case.
        java.lang.reflect.InvocationHandler requestCalls = (proxy, m, args) -> {
            switch (m.getName()) {
                case "getMethod":
                    return http.getString("method");
                case "getHeader":
                    return headers.getString((String) args[0]);
                case "getParameter":
                    return params.getString((String) args[0]);
                case "getRequestURL":
                    return new StringBuffer(url);
                case "getInputStream":
                    return input;
                // The encoding is ignored: the body is always the UTF-8 bytes built above, and
                // getParameter reads only the job's params, never a form-encoded body, unlike a
                // container.
                case "setCharacterEncoding":
                    return null;
                // Always true, where a container answers by whether the servlet and all its
                // filters support async.
                case "isAsyncSupported":
                    return true;
                // Each call makes a new async context but shares the one latch, timeout and
                // listener list. startAsync(request, response) gets the same context, whose
                // getRequest and getResponse still give the unwrapped pair. A container gives back
                // the wrapped pair it was handed, and throws IllegalStateException when async is
                // not supported or was already started in this dispatch.
                case "startAsync":
                    async[0] = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[]{javax.servlet.AsyncContext.class}, asyncCalls);
                    return async[0];
                default:
                    return objectMethod(proxy, m, args, "request");
            }
        };
        self[0] = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{javax.servlet.http.HttpServletRequest.class}, requestCalls);
        self[1] = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{javax.servlet.http.HttpServletResponse.class}, responseCalls);
        ((kd.bos.openapi.common.spi.ICustomApiServlet) Class.forName(http.getString("servlet")).getConstructor().newInstance())
                .doAction((javax.servlet.http.HttpServletRequest) self[0], (javax.servlet.http.HttpServletResponse) self[1]);
        // await with a timeout of 0 or less returns at once, so such a request times out
        // immediately unless it has already completed; in the servlet API, a timeout of zero or
        // less means no timeout. After onTimeout runs on this thread, nothing more happens,
        // whereas a container ends the request with an error and calls onComplete when no listener
        // completes or dispatches it.
        if (async[0] != null && !completed.await(timeout[0], TimeUnit.MILLISECONDS)) {
            out.println("async request timed out");
            for (javax.servlet.AsyncListener listener : listeners) {
                listener.onTimeout(new javax.servlet.AsyncEvent((javax.servlet.AsyncContext) async[0]));
            }
        }
        printCalls("");
        out.println("status " + status[0] + " headers " + show(responseHeaders));
        String text;
        synchronized (written) {
            text = written.toString(StandardCharsets.UTF_8);
        }
        out.println("body " + show(text));
        return text;
    }

    /** equals, hashCode and toString of a stand-in proxy; any other method is not in the stand-in. */
    private static Object objectMethod(Object proxy, Method m, Object[] args, String what) {
        switch (m.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "stand-in " + what;
            default:
                throw new UnsupportedOperationException(m.getName() + " of the " + what + " is not in the stand-in");
        }
    }

    /**
     * A message the host's message queue hands to the consumer declared for its queue (see
     * kd.bos.mq.MQFactory), here on this thread:
     * <pre>
     * "message": {"region": "fi", "queue": "kd.fi.iep.paralleljob_queue",
     *             "type": "kd.fi.iep.task.parallel.ParallelJobMessage", "body": {...}, "resend": false}
     * </pre>
     * The body is converted to the type, or stays a map where none is given. Printed: the message,
     * each ack the consumer gives, the calls to other apps' services, and any error it threw.
     */
    private Object message(JSONObject message) {
        String queue = message.getString("region") + "/" + message.getString("queue");
        kd.bos.mq.MessageConsumer consumer = kd.bos.mq.MQFactory.consumerOf(message.getString("region"), message.getString("queue"));
        if (consumer == null) {
            throw new IllegalArgumentException("No consumer is declared for " + queue);
        }
        String type = message.getString("type");
        Object body = type == null ? message.getJSONObject("body") : convert(message.get("body"), parseType(type));
        String messageId = queue + "#1";
        out.println("message " + messageId + " to " + consumer.getClass().getSimpleName() + " " + show(body));
        try {
            consumer.onMessage(body, messageId, message.getBooleanValue("resend"), id -> out.println("ack " + id));
        } catch (RuntimeException e) {
            out.println("error " + e.getClass().getName() + ": " + e.getMessage());
        }
        printCalls("");
        return body;
    }

    /**
     * The product lines the host finds, as service providers of kd.bos.ProductLine on the class
     * path. Printed: each one's class and name; given back: the names.
     */
    private List<String> productLines() {
        List<String> names = new ArrayList<>();
        for (kd.bos.ProductLine line : java.util.ServiceLoader.load(kd.bos.ProductLine.class)) {
            String name = line.productLineName();
            out.println("product line " + line.getClass().getName() + ": " + name);
            names.add(name);
        }
        return names;
    }

    /** Rows of a table, each a map of column to value, inserted before the run. */
    private static void insertRows(String table, JSONArray rows) {
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String columns = String.join(", ", row.keySet());
            String marks = String.join(", ", Collections.nCopies(row.size(), "?"));
            DB.execute(DBRoute.of("sys"), "insert into " + table + " (" + columns + ") values (" + marks + ")",
                    row.values().toArray());
        }
    }

    /**
     * A base-data list being built: the entity's controller gets the list's filters (QFilter.of text)
     * and custom parameters, then the list shows the rows that its filters select.
     */
    private List<DynamicObject> list(JSONObject list) throws Exception {
        String entity = list.getString("entity");
        ListShowParameter parameter = new ListShowParameter();
        JSONObject customParams = list.getJSONObject("customParams");
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        JSONArray filters = list.getJSONArray("filters");
        for (int i = 0; filters != null && i < filters.size(); i++) {
            Object f = filters.get(i);
            parameter.getListFilterParameter().getQFilters().add(f instanceof JSONObject
                    ? new QFilter(((JSONObject) f).getString("property"), ((JSONObject) f).getString("cp"), ((JSONObject) f).get("value"))
                    : QFilter.of((String) f));
        }
        out.println("list " + entity + " filters " + parameter.getListFilterParameter().getQFilters());
        AbstractBasedataController controller = (AbstractBasedataController) Class.forName(list.getString("controller"))
                .getConstructor().newInstance();
        controller.buildBaseDataCoreFilter(new BaseDataCustomControllerEvent(parameter));
        List<QFilter> shown = parameter.getListFilterParameter().getQFilters();
        out.println("list " + entity + " filters after " + controller.getClass().getSimpleName() + " " + shown);
        printCalls("");
        String fields = list.getString("fields") == null ? "id" : list.getString("fields");
        List<DynamicObject> rows;
        try {
            rows = QueryServiceHelper.query(entity, fields, shown.toArray(new QFilter[0]), "id");
        } catch (UnsupportedOperationException e) {
            out.println("rows not shown: " + e.getMessage());
            return null;
        }
        for (DynamicObject row : rows) {
            List<Object> values = new ArrayList<>();
            for (String field : fields.split(",")) {
                values.add(row.get(field.trim()));
            }
            out.println("  " + show(values));
        }
        return rows;
    }

    private Object call(JSONObject call) throws Exception {
        Class<?> cls = Class.forName(call.getString("class"));
        String name = call.getString("method");
        JSONArray args = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
        JSONArray argTypes = call.getJSONArray("argTypes");
        Method method = null;
        Object[] values = null;
        Exception conversionError = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.size() || !typesMatch(m, argTypes)) {
                continue;
            }
            try {
                values = convert(args, m.getGenericParameterTypes());
                method = m;
                break;
            } catch (RuntimeException e) {
                conversionError = e;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no method " + cls.getName() + "." + name + " takes " + args, conversionError);
        }
        JSONArray newArgs = call.getJSONArray("new");
        out.println("call " + (newArgs == null ? "" : "new ") + cls.getSimpleName() + (newArgs == null ? "" : show(newArgs))
                + "." + name + show(args));
        Object target = null;
        Object result = null;
        Throwable thrown = null;
        try {
            target = Modifier.isStatic(method.getModifiers()) ? null : newInstance(cls, newArgs);
            result = method.invoke(target, values);
        } catch (InvocationTargetException e) {
            thrown = e.getCause();
        }
        printCalls("");
        if (thrown != null) {
            out.println("error " + thrown.getClass().getName() + ": " + thrown.getMessage());
        } else if (result instanceof Future) {
            out.println("returned a future of " + show(((Future<?>) result).get(60, TimeUnit.SECONDS)));
        } else if (method.getReturnType() != void.class) {
            out.println("returned " + show(result));
        } else if (target != null) {
            out.println("instance " + show(target));
        }
        for (Object value : values) {
            if (value instanceof DynamicObject) {
                printChanges(((DynamicObject) value).getDataEntityType().getName() + "#" + ((DynamicObject) value).getPkValue(),
                        (DynamicObject) value, "");
            }
        }
        return result;
    }

    private Object newInstance(Class<?> cls, JSONArray args) throws Exception {
        if (args == null) {
            return cls.getConstructor().newInstance();
        }
        for (Constructor<?> c : cls.getConstructors()) {
            if (c.getParameterCount() == args.size()) {
                try {
                    return c.newInstance(convert(args, c.getGenericParameterTypes()));
                } catch (RuntimeException e) {
                    // not this constructor
                }
            }
        }
        throw new IllegalArgumentException("no constructor of " + cls.getName() + " takes " + args);
    }

    /** The serving side's answer: the value a static method gives for the arguments. */
    private Object serve(JSONObject call) throws Exception {
        Class<?> cls = Class.forName(call.getString("class"));
        JSONArray args = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(call.getString("method")) && m.getParameterCount() == args.size()
                    && typesMatch(m, call.getJSONArray("argTypes"))) {
                return m.invoke(null, convert(args, m.getGenericParameterTypes()));
            }
        }
        throw new IllegalArgumentException("no method " + cls.getName() + "." + call.getString("method") + " takes " + args);
    }

    private static boolean typesMatch(Method m, JSONArray argTypes) {
        if (argTypes == null) {
            return true;
        }
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            String t = argTypes.getString(i);
            if (!types[i].getName().equals(t) && !types[i].getSimpleName().equals(t)) {
                return false;
            }
        }
        return true;
    }

    private Object[] convert(JSONArray args, Type[] types) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args.get(i), types[i]);
        }
        return values;
    }

    private Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        if (type == DataSet.class) {
            return dataSet((JSONObject) value);
        }
        if (type == DynamicObject.class) {
            JSONObject bill = (JSONObject) value;
            return BusinessDataServiceHelper.loadSingle(longs(bill.get("id")), bill.getString("entity"));
        }
        if (type == RequestContext.class) {
            return RequestContext.get();
        }
        if (type == Callable.class || type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Callable.class) {
            JSONObject task = ((JSONObject) value).getJSONObject("call");
            return (Callable<Object>) () -> {
                Object result = serve(task);
                RequestContext ctx = RequestContext.get();
                out.println("task " + task.getString("method") + " ran on " + Thread.currentThread().getName()
                        + " for user " + ctx.getCurrUserId() + " of account " + ctx.getAccountId());
                return result;
            };
        }
        return JSON.parseObject(JSON.toJSONString(value), type);
    }

    /** A data set from {"fields": {"id": "LongType", ...}, "rows": [[1, ...], ...]}. */
    private static DataSet dataSet(JSONObject spec) {
        JSONObject fields = spec.getJSONObject("fields");
        List<Field> list = new ArrayList<>();
        for (String name : fields.keySet()) {
            try {
                list.add(new Field(name, (DataType) DataType.class.getField(fields.getString(name)).get(null)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("unknown data type " + fields.getString(name), e);
            }
        }
        DataSetBuilder builder = Algo.create("HostLauncher").createDataSetBuilder(new RowMeta(list.toArray(new Field[0])));
        JSONArray rows = spec.getJSONArray("rows");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONArray row = rows.getJSONArray(i);
            Object[] values = new Object[list.size()];
            for (int j = 0; j < values.length; j++) {
                values[j] = row.get(j);
            }
            builder.append(values);
        }
        return builder.build();
    }

    private Object reply(JSONObject r) throws Exception {
        Object reply = r.get("reply");
        String replyType = r.getString("replyType");
        if (reply instanceof JSONObject && ((JSONObject) reply).containsKey("call")) {
            reply = serve(((JSONObject) reply).getJSONObject("call"));
        } else if (reply != null && replyType != null) {
            reply = convert(reply, parseType(replyType));
        }
        if ("java-base64".equals(r.getString("encoding"))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream o = new ObjectOutputStream(bytes)) {
                o.writeObject(reply);
            }
            reply = Base64.getEncoder().encodeToString(bytes.toByteArray());
        }
        return reply;
    }

    /** Parses a type name such as java.util.Map&lt;java.lang.Long, java.util.Set&lt;java.lang.Long&gt;&gt;. */
    static Type parseType(String text) {
        int[] at = {0};
        return parseType(text.replace(" ", ""), at);
    }

    private static Type parseType(String s, int[] at) {
        int start = at[0];
        while (at[0] < s.length() && "<>,".indexOf(s.charAt(at[0])) < 0) {
            at[0]++;
        }
        Class<?> raw;
        try {
            raw = Class.forName(s.substring(start, at[0]));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("unknown type " + s.substring(start, at[0]), e);
        }
        if (at[0] >= s.length() || s.charAt(at[0]) != '<') {
            return raw;
        }
        List<Type> params = new ArrayList<>();
        do {
            at[0]++;
            params.add(parseType(s, at));
        } while (s.charAt(at[0]) == ',');
        at[0]++;
        return new ParameterizedTypeImpl(params.toArray(new Type[0]), null, raw);
    }

    /** An operate option holding the variables (none where null). */
    private static OperateOption option(JSONObject variables) {
        OperateOption option = OperateOption.create();
        if (variables != null) {
            for (String name : variables.keySet()) {
                option.setVariableValue(name, variables.getString(name));
            }
        }
        return option;
    }

    /** Prints the calls to other apps' services and the messages queued and published since the last print. */
    private void printCalls(String indent) {
        List<String> calls = DispatchServiceHelper.getCalls();
        for (; callsShown < calls.size(); callsShown++) {
            out.println(indent + "dispatched " + calls.get(callsShown));
        }
        List<String> queued = ECServiceHelper.getQueued();
        for (; queuedShown < queued.size(); queuedShown++) {
            out.println(indent + "queued " + queued.get(queuedShown));
        }
        List<String> published = kd.bos.mq.MQFactory.getPublished();
        for (; publishedShown < published.size(); publishedShown++) {
            out.println(indent + "published " + published.get(publishedShown));
        }
    }

    private static String show(Object value) {
        if (value instanceof DataSet) {
            DataSet ds = (DataSet) value;
            List<String> names = new ArrayList<>();
            for (int i = 0; i < ds.getRowMeta().getFields().length; i++) {
                names.add(ds.getRowMeta().getFieldName(i));
            }
            StringBuilder sb = new StringBuilder("DataSet ").append(names);
            for (Row row : ds) {
                List<Object> values = new ArrayList<>();
                for (String name : names) {
                    values.add(row.get(name));
                }
                sb.append(System.lineSeparator()).append("  ").append(show(values));
            }
            return sb.toString();
        }
        return JSON.toJSONString(plain(value), SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
    }

    /** A data entity as its field values (a referenced entity as its id), for showing. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject entity = (DynamicObject) value;
            Map<String, Object> fields = new LinkedHashMap<>();
            for (IDataEntityProperty property : entity.getDataEntityType().getProperties()) {
                Object field = entity.get(property);
                fields.put(property.getName(), field instanceof DynamicObject ? ((DynamicObject) field).getPkValue() : plain(field));
            }
            return fields;
        }
        if (value instanceof Collection && !((Collection<?>) value).isEmpty()
                && ((Collection<?>) value).iterator().next() instanceof DynamicObject) {
            List<Object> rows = new ArrayList<>();
            for (Object row : (Collection<?>) value) {
                rows.add(plain(row));
            }
            return rows;
        }
        return value;
    }
}
