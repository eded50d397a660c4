// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

/**
 * The user's session: its open views by page id, and the record of what they were asked to show
 * or change, one line each, "formId: what".
 *
 * <p>The host opens a view from the form's definition (given with defineForm), a map of:
 * "kind" (form, bill, list or parameter; by default bill for a BillShowParameter, list for a
 * ListShowParameter, else form), "entity" (the entity of the view's data, default the form id; its
 * metadata gives the fields and the caption, an entity with none has only an id), "plugins" (class
 * names; the show parameter's own are added), "controls" (key to control class name, simple names
 * looked up in the host's control packages; fields otherwise get the control of their type), "id"
 * (a bill read from the store; default a BillShowParameter's pk id), "values" (field values of a
 * new entity, entries as lists of rows), "selected" (the ids of a list's selected rows), "orgId"
 * (a parameter form's org). The plug-ins then get initialize, registerListener,
 * afterCreateNewData (a new entity only) and afterBindData.
 */
public class SessionManager {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.cardentry.", "kd.bos.list."};
    private static SessionManager current = new SessionManager();

    private final Map<String, IFormView> views = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> forms = new HashMap<>();
    private final List<String> records = new ArrayList<>();
    private final List<Object> callBackTargets = new ArrayList<>();
    private int pages;

    public static SessionManager getCurrent() {
        return current;
    }

    /** The open view of that page id, or null. */
    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    /** Host side: a new session, with no views, definitions or records. */
    public static void reset() {
        current = new SessionManager();
    }

    /** Host side: the definition the form of that id opens with (see the class comment). */
    public void defineForm(String formId, Map<String, Object> definition) {
        forms.put(formId, definition);
    }

    /** Host side: what the views were asked to show or change, in order. */
    public List<String> getRecords() {
        return records;
    }

    /** Host side: records on the view what it was asked to do (line breaks written as \n). */
    public void record(IFormView view, String what) {
        String formId = view == null ? "?" : view.getFormShowParameter().getFormId();
        records.add(formId + ": " + what.replace("\r", "").replace("\n", "\\n"));
    }

    /** Host side: an object (an operation) told of the forms it opens when they close. */
    public void keepCallBackTarget(Object target) {
        callBackTargets.remove(target);
        callBackTargets.add(target);
    }

    /** Host side: the plug-in or kept target of that class that a closing form's call-back goes to. */
    Object callBackTarget(FormView view, String className) {
        for (IFormPlugin plugIn : view.getPlugIns()) {
            if (plugIn.getClass().getName().equals(className)) {
                return plugIn;
            }
        }
        for (int i = callBackTargets.size() - 1; i >= 0; i--) {
            if (callBackTargets.get(i).getClass().getName().equals(className)) {
                return callBackTargets.get(i);
            }
        }
        throw new IllegalStateException("No plug-in or operation of class " + className + " on " + view.getPageId());
    }

    /**
     * Host side: opens the form of the show parameter (from its definition) as a child of parent
     * (null for none), fires its opening events and gives back its view.
     */
    public FormView open(FormShowParameter parameter, IFormView parent) {
        String formId = parameter.getFormId();
        Map<String, Object> definition = forms.getOrDefault(formId, Collections.emptyMap());
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + ++pages);
        }
        String kind = (String) definition.get("kind");
        if (kind == null) {
            kind = parameter instanceof BillShowParameter ? "bill" : parameter instanceof ListShowParameter ? "list" : "form";
        }
        String entity = definition.containsKey("entity") ? (String) definition.get("entity") : formId;
        MainEntityType type = entityType(entity);
        if (parameter.getCaption() == null && type.getDisplayName() != null) {
            parameter.setCaption(type.getDisplayName().toString());
        }
        Object id = definition.get("id");
        if (id == null && parameter instanceof BillShowParameter) {
            id = ((BillShowParameter) parameter).getPkId();
        }
        DynamicObject data;
        if (id != null) {
            List<DynamicObject> rows = DataStore.load(type, new Object[] {id});
            if (rows.isEmpty()) {
                throw new KDBizException("No " + entity + " of id " + id + " in the store");
            }
            data = rows.get(0);
        } else {
            data = new DynamicObject(type);
            fill(data, (Map<?, ?>) definition.get("values"));
        }
        FormView view;
        switch (kind) {
            case "bill":
                view = new BillView(parameter, entity, parent);
                view.setModel(new BillModel(data, view));
                break;
            case "list":
                ListView list = new ListView(parameter, entity, parent);
                List<?> selected = (List<?>) definition.get("selected");
                for (int i = 0; selected != null && i < selected.size(); i++) {
                    Object pk = selected.get(i);
                    list.getSelectedRows().add(new ListSelectedRow(pk instanceof Number ? ((Number) pk).longValue() : pk));
                }
                view = list;
                view.setModel(new FormDataModel(data, view));
                break;
            case "parameter":
                view = new FormView(parameter, entity, parent);
                Object orgId = definition.get("orgId");
                view.setModel(new ParameterModel(data, view, orgId == null ? null : ((Number) orgId).longValue()));
                break;
            case "form":
                view = new FormView(parameter, entity, parent);
                view.setModel(new FormDataModel(data, view));
                break;
            default:
                throw new IllegalArgumentException("Form " + formId + ": unknown kind " + kind + " (form, bill, list, parameter)");
        }
        Map<?, ?> controls = (Map<?, ?>) definition.get("controls");
        if (controls != null) {
            for (Map.Entry<?, ?> e : controls.entrySet()) {
                view.declareControl((String) e.getKey(), controlClass((String) e.getValue()));
            }
        }
        List<String> plugIns = new ArrayList<>();
        List<?> defined = (List<?>) definition.get("plugins");
        for (int i = 0; defined != null && i < defined.size(); i++) {
            plugIns.add((String) defined.get(i));
        }
        plugIns.addAll(parameter.getCustPlugins());
        for (String className : plugIns) {
            try {
                view.addPlugIn((IFormPlugin) Class.forName(className).getConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                record(view, "plug-in " + className + " not found");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make plug-in " + className, e);
            }
        }
        views.put(parameter.getPageId(), view);
        view.open(id == null && !"list".equals(kind));
        return view;
    }

    /** Host side: a value as the records show it: JSON, an entity as its primary key. */
    public static String show(Object value) {
        ValueFilter entityAsPk = (object, name, v) -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        Object shown = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return JSON.toJSONString(shown, entityAsPk, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.MapSortField);
    }

    /** Host side: an operation's result in one line: success and the ids, or the error messages. */
    public static String describe(OperationResult result) {
        if (result == null) {
            return "no result";
        }
        StringBuilder sb = new StringBuilder(result.isSuccess() ? "succeeded" : "failed");
        if (!result.getSuccessPkIds().isEmpty()) {
            sb.append(" for ").append(show(result.getSuccessPkIds()));
        }
        if (result.getMessage() != null) {
            sb.append(": ").append(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append("; ").append(info.getPkValue()).append(" ").append(info.getMessage());
        }
        return sb.toString();
    }

    private static MainEntityType entityType(String entity) {
        try {
            return EntityMetadataCache.getDataEntityType(entity);
        } catch (KDBizException e) {
            MainEntityType type = new MainEntityType(entity);
            type.addProperty(new DynamicProperty("id", Long.class));
            return type;
        }
    }

    private static void fill(DynamicObject object, Map<?, ?> values) {
        if (values == null) {
            return;
        }
        DynamicObjectType type = object.getDataEntityType();
        for (Map.Entry<?, ?> e : values.entrySet()) {
            DynamicProperty property = type.getProperty((String) e.getKey());
            if (property == null) {
                throw new IllegalArgumentException("Form data of " + type.getName() + " has a field with no metadata: " + e.getKey());
            }
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) object.get(property);
                for (Object row : (List<?>) e.getValue()) {
                    fill(rows.addNew(), (Map<?, ?>) row);
                }
            } else {
                object.set(property, e.getValue());
            }
        }
    }

    private static Class<? extends Control> controlClass(String name) {
        List<String> candidates = new ArrayList<>();
        if (name.contains(".")) {
            candidates.add(name);
        } else {
            for (String p : CONTROL_PACKAGES) {
                candidates.add(p + name);
            }
        }
        for (String candidate : candidates) {
            try {
                return Class.forName(candidate).asSubclass(Control.class);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("Unknown control class " + name);
    }
}
