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
import java.util.Collections;
import java.util.List;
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
 * argument is the caller's context; a Callable argument is a task given as {"call": {...}}.</li>
 * <li>"list": {"entity", "controller", "filters" (QFilter.of text, or
 * {"property", "cp", "value"}), "customParams", "fields"}, a
 * base-data list being built with its controller.</li>
 * <li>"form", "operation": see {@link #form} and {@link #operation}.</li>
 * </ul>
 */
public class HostLauncher {

    private final PrintStream out;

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
        // further sections: one "if" each, above this line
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
        int[] printed = new int[2];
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
            OperateOption option = null;
            JSONObject variables = event.getJSONObject("option");
            if (variables != null) {
                option = OperateOption.create();
                for (String name : variables.keySet()) {
                    option.setVariableValue(name, variables.getString(name));
                }
            }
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

    /** Prints what the views recorded and the dispatched calls since the last print. */
    private void printFormRecords(SessionManager session, int[] printed) {
        List<String> records = session.getRecords();
        for (; printed[0] < records.size(); printed[0]++) {
            out.println("  " + records.get(printed[0]));
        }
        List<String> calls = DispatchServiceHelper.getCalls();
        for (; printed[1] < calls.size(); printed[1]++) {
            out.println("  dispatched " + calls.get(printed[1]));
        }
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
     * The bills of those ids (those in the store, in that order) go to
     * OperationServiceHelper.executeOperate with the option's variables. The operation is bound in
     * the entity's metadata (see DataStore: "service", "rules", "validators", "tasks"). Printed: the
     * pipeline's steps (service, validators and their messages per bill, transaction, rules, tasks,
     * release, log), the calls to other apps' services, then the result: success, success ids,
     * bill numbers, message and each error or validation info; or the exception the operation threw.
     */
    private Object operation(JSONObject operation) throws Exception {
        String entity = operation.getString("entity");
        String key = operation.getString("key");
        JSONArray ids = operation.getJSONArray("ids") == null ? new JSONArray() : operation.getJSONArray("ids");
        OperateOption option = OperateOption.create();
        JSONObject variables = operation.getJSONObject("option");
        if (variables != null) {
            for (String name : variables.keySet()) {
                option.setVariableValue(name, variables.getString(name));
            }
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(entity));
        List<Object> loaded = new ArrayList<>();
        for (DynamicObject bill : bills) {
            loaded.add(bill.getPkValue());
        }
        out.println("operation " + key + " on " + entity + " bills " + show(loaded) + " option " + option);
        EntityOperateService.getSteps().clear();
        OperationResult result = null;
        Throwable thrown = null;
        try {
            result = OperationServiceHelper.executeOperate(key, entity, bills, option);
        } catch (RuntimeException e) {
            thrown = e;
        }
        for (String step : EntityOperateService.getSteps()) {
            out.println("  " + step);
        }
        for (String c : DispatchServiceHelper.getCalls()) {
            out.println("dispatched " + c);
        }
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
        for (String c : DispatchServiceHelper.getCalls()) {
            out.println("dispatched " + c);
        }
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
        for (String c : DispatchServiceHelper.getCalls()) {
            out.println("dispatched " + c);
        }
        for (String q : ECServiceHelper.getQueued()) {
            out.println("queued " + q);
        }
        if (thrown != null) {
            out.println("error " + thrown.getClass().getName() + ": " + thrown.getMessage());
        } else if (result instanceof Future) {
            out.println("returned a future of " + show(((Future<?>) result).get(60, TimeUnit.SECONDS)));
        } else if (method.getReturnType() != void.class) {
            out.println("returned " + show(result));
        } else if (target != null) {
            out.println("instance " + show(target));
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
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
    }
}
