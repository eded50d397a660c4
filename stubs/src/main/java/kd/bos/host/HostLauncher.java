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
import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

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
        return result;
    }

    /** A form, bill or list opened as the host opens it, then the events that the job names. */
    private Object form(JSONObject form) throws Exception {
        throw new UnsupportedOperationException("form jobs: not yet");
    }

    /** An entity operation run through the host's operation pipeline. */
    private Object operation(JSONObject operation) throws Exception {
        throw new UnsupportedOperationException("operation jobs: not yet");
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
