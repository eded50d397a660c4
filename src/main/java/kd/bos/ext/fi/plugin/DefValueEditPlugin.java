/*
 * Drives a dialog for choosing a field's default value. On load it reads the field type from the
 * first entry of the "context" parameter, fills the function drop-down with the functions that fit
 * that type, and opens the chosen function's own form inside the "funcpanel" container, keeping
 * that form's page id in the page cache. Picking another function closes the old panel and opens a
 * new one. On OK it reads either a plain default value or a design map of function type and
 * parameter from the panel form, returns it to the parent view with the item id, meta type and
 * property name, and closes.
 */
package kd.bos.ext.fi.plugin;

import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.entity.fielddefvalue.AbstractDefValueParamPlugIn;
import kd.bos.mvc.SessionManager;

/**
 * @Description 默认值功能编辑类
 *
 */
public class DefValueEditPlugin extends AbstractFormPlugin implements ClickListener {


    private static final String CONTEXT = "context";
    private static final String TYPE = "_Type_";
    private static final String FUNC_LIST = "funclist";
    private static final String DEF_VALUE_DESIGN = "DefValueDesign";
    private static final String FUNC_TYPE = "FuncType";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String FUNCPANEL_PAGE_ID = "funcpanel_PageId";
    /**
     * Set to true at each OK click and cleared by getDefValueDesign when the panel plug-in's check
     * fails, which stops returnDefValue from returning data and closing.
     */
    private boolean checkPass = true;

    /**
     * Function code to the form id opened in the panel; showFuncPanel uses any code missing here
     * as the form id itself. Filled once in the static block and only read afterwards.
     */
    private static Map<String, String> funcFormIds = new HashMap<>();

    private static final String GET_TODAY = "getToday";
    private static final String GET_NOW = "getNow";
    private static final String TO_DATE = "toDate";

    static {
        funcFormIds.put(GET_TODAY, "ide_gettodayedit");
        funcFormIds.put(GET_NOW, "ide_getnowedit");
        funcFormIds.put(TO_DATE, "bos_func_todate");
        funcFormIds.put("getCurrentCity", "ide_currentcity");
        funcFormIds.put("getCity", "ide_city_default");
        funcFormIds.put("getBasedata", "ide_getbasedataedit");
        funcFormIds.put("getCurrentOrg", "ide_getcurrentorgedit");
        funcFormIds.put("getOrg", "ide_getorgedit");
        funcFormIds.put("getCurrentUser", "ide_getcurrentuseredit");
        funcFormIds.put("getMulBasedata", "ide_getmulbasedataedit");
        funcFormIds.put("getAdminvidision", "ide_getadmindivisionedit");
        funcFormIds.put("getEnum", "ide_getenumedit");
        funcFormIds.put("getBoolean", "ide_getcheckboxedit");
        funcFormIds.put("getMulEnum", "ide_getmulenumedit");
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The context is a list whose first entry carries the field type under "_Type_" and may
        // carry an existing design under "DefValueDesign".
        List<Map<String, Object>> context = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam(CONTEXT);
        // An existing design passed in as "value"; when present, its function type is used instead
        // of the one in the context.
        JSONObject value = (JSONObject) this.getView().getFormShowParameter().getCustomParam("value");

        List<Map<String, Object>> newContext = new ArrayList<>();
        JSONObject newValue = new JSONObject();
        Map<String, Object> defValueDesign = new HashMap<>();

        // Without a context the drop-down gets no items and no panel is opened.
        if (null == context) {
            return;
        }

        String fieldType = (String) (context.get(0).get(TYPE));
        // Field types that createFuncList does not handle give an empty list, and then neither the
        // drop-down nor the panel is set up.
        List<ComboItem> funclist = createFuncList(fieldType);
        if (!funclist.isEmpty()) {
            this.<ComboEdit>getControl(FUNC_LIST).setComboItems(funclist);
            // Cached as JSON so returnDefValue can look up the chosen function's caption on a
            // later request.
            getPageCache().put("funcList", SerializationUtils.toJsonString(funclist));
            String funcTypeId = null;
            if (value != null) {
                // The passed value is wrapped as {_Type_: field type, DefValueDesign: value}, the
                // same shape as a context entry, and this wrapper is what the panel receives.
                newValue.put(TYPE, fieldType);
                newValue.put(DEF_VALUE_DESIGN, value);
                newContext.add(newValue);


                defValueDesign = (Map<String, Object>) newContext.get(0).get(DEF_VALUE_DESIGN);
                if (defValueDesign != null) {
                    funcTypeId = (String) defValueDesign.get(FUNC_TYPE);
                }
            } else {
                defValueDesign = (Map<String, Object>) context.get(0).get(DEF_VALUE_DESIGN);
                if (defValueDesign != null) {
                    funcTypeId = (String) defValueDesign.get(FUNC_TYPE);
                }
            }
            if (!funclist.isEmpty()) {
                // With no stored function the first item is chosen; for a DateField that is
                // getToday.
                if (StringUtils.isBlank(funcTypeId)) {
                    funcTypeId = funclist.get(0).getValue();
                }
                this.getModel().setValue(FUNC_LIST, funcTypeId);
                showFuncPanel(funcTypeId, newContext);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (FUNC_LIST.equals(e.getProperty().getName())) {
            List<Map<String, Object>> context = (List<Map<String, Object>>) this.getView().
                    getFormShowParameter().getCustomParam(CONTEXT);
            // A panel opened by picking a new function gets the original context, not the wrapper
            // built at load.
            showFuncPanel((String) this.getModel().getValue(FUNC_LIST), context);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key.equalsIgnoreCase("btnok")) {
            returnDefValue();
        }
    }

    /**
     * Maps a designer field type to the functions offered for it: date fields get today or a given
     * date, date-time fields now or a given date time, each other handled type gets one or two
     * lookups, and any other type gets none.
     */
    private List<ComboItem> createFuncList(String fieldType) {
        List<ComboItem> funclist = new ArrayList<>();
        switch (fieldType) {
            case "BookdateField":
            case "DateField":
                funclist.add(new ComboItem(new LocaleString(ResManager.loadKDString("获取当前日期", "DefaultValueEditPlugin_0", BOS_DESIGNER_PLUGIN)), GET_TODAY));
                funclist.add(new ComboItem(new LocaleString(ResManager.loadKDString("获取指定日期", "DefaultValueEditPlugin_1", BOS_DESIGNER_PLUGIN)), TO_DATE));
                break;

            case "DateTimeField":
                funclist.add(new ComboItem(new LocaleString(ResManager.loadKDString("获取当前日期时间", "DefaultValueEditPlugin_2", BOS_DESIGNER_PLUGIN)), GET_NOW));
                funclist.add(new ComboItem(new LocaleString(ResManager.loadKDString("获取日期时间", "DefaultValueEditPlugin_3", BOS_DESIGNER_PLUGIN)), TO_DATE));
                break;
            case "CityField":
                funclist.add(new ComboItem(new LocaleString(ResManager.loadKDString("指定城市", "DefaultValueEditPlugin_4", BOS_DESIGNER_PLUGIN)), "getCity"));
                break;
            case "BasedataField":
            case "MaterielField":
            case "CurrencyField":
            case "GroupField":
            case "UnitField":
            case "AssistantField":
                funclist.add(new ComboItem(new LocaleString(ResManager.loadKDString("获取基础资料", "DefaultValueEditPlugin_5", BOS_DESIGNER_PLUGIN)), "getBasedata"));
                break;
            case "OrgField":
                funclist.add(new ComboItem(new LocaleString(ResManager.loadKDString("获取当前组织", "DefaultValueEditPlugin_6", BOS_DESIGNER_PLUGIN)), "getCurrentOrg"));
                funclist.add(new ComboItem(new LocaleString(ResManager.loadKDString("获取指定组织", "DefaultValueEditPlugin_7", BOS_DESIGNER_PLUGIN)), "getOrg"));
                break;
            case "UserField":
                funclist.add(new ComboItem(new LocaleString(ResManager.loadKDString("获取当前用户", "DefaultValueEditPlugin_8", BOS_DESIGNER_PLUGIN)), "getCurrentUser"));
                break;
            case "ComboField":
            case "BillStatusField":
            case "RadioGroupField":
                funclist.add(new ComboItem(new LocaleString(ResManager.loadKDString("获取枚举值", "DefaultValueEditPlugin_9", BOS_DESIGNER_PLUGIN)), "getEnum"));
                break;
            case "MulBasedataField":
                funclist.add(new ComboItem(new LocaleString(ResManager.loadKDString("获取多选基础资料", "DefaultValueEditPlugin_10", BOS_DESIGNER_PLUGIN)), "getMulBasedata"));
                break;
            case "AdminDivisionField":
                funclist.add(new ComboItem(new LocaleString(ResManager.loadKDString("获取行政区划", "DefaultValueEditPlugin_11", BOS_DESIGNER_PLUGIN)), "getAdminvidision"));
                break;
            case "MulComboField":
                funclist.add(new ComboItem(new LocaleString(ResManager.loadKDString("获取多选下拉列表", "DefaultValueEditPlugin_12", BOS_DESIGNER_PLUGIN)), "getMulEnum"));
                break;
            case "CheckBoxField":
                funclist.add(new ComboItem(new LocaleString(ResManager.loadKDString("获取复选框默认值", "DefaultValueEditPlugin_13", BOS_DESIGNER_PLUGIN)), "getBoolean"));
                break;
            default:
                break;

        }
        return funclist;
    }

    private void showFuncPanel(String funcType, List<Map<String, Object>> context) {

        // A panel opened earlier is closed on the client with a closeWindow action and its page id
        // is dropped from the cache, so only one panel page id is tracked at a time.
        String pageId = getPageCache().get(FUNCPANEL_PAGE_ID);
        if (pageId != null) {
            Map<String, Object> arg = new HashMap<String, Object>();
            arg.put("pageId", pageId);
            this.getView().getService(IClientViewProxy.class).addAction("closeWindow", arg);
            this.getPageCache().remove(FUNCPANEL_PAGE_ID);
        }

        // A blank function only closes the old panel.
        if (!StringUtils.isBlank(funcType)) {

            FormShowParameter paraSettings = new FormShowParameter();
            paraSettings.getOpenStyle().setShowType(ShowType.InContainer);
            paraSettings.getOpenStyle().setTargetKey("funcpanel");
            // Known codes map to their edit form and any other code is taken as the form id; for
            // example "getCity" opens "ide_city_default", while an unlisted code opens a form of
            // that same name.
            paraSettings.setFormId(funcFormIds.containsKey(funcType) ? funcFormIds.get(funcType) : funcType);
            paraSettings.setCustomParam("Context", context);
            paraSettings.setCustomParam(FUNC_TYPE, funcType);
            paraSettings.setCustomParam("formLayoutScheme", getView().getFormShowParameter().getCustomParam("formLayoutScheme"));

            if (StringUtils.equals(funcType, TO_DATE)) {
                // Only toDate adds the date-time parameter plug-in to the panel form.
                paraSettings.addCustPlugin("kd.bos.designer.func.DateTimeDefValueParamPlugIn");
            }
            getView().showForm(paraSettings);
            // The page id is stored after showForm so that getDefValue and getDefValueDesign can
            // later find the panel view in the session.
            getPageCache().put(FUNCPANEL_PAGE_ID, paraSettings.getPageId());
        }
    }

    private void returnDefValue() {
        checkPass = true;
        // propertyName decides the shape of the result: "DefValueDesign" returns a design map from
        // getDefValueDesign, and any other name returns the plain value from getDefValue.
        String propertyName = (String) this.getView().getFormShowParameter().getCustomParams().get("propertyName");
        Map<String, Object> para = new HashMap<>();
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", propertyName);
        if (!StringUtils.equals(DEF_VALUE_DESIGN, propertyName)) {
            para.put("value", getDefValue());
        } else {
            para.put("value", getDefValueDesign());
            Object funcType = this.getModel().getValue(FUNC_LIST);
            // For getToday, getNow and toDate, the cached drop-down list supplies the chosen
            // item's default caption as "alias"; other functions send no alias.
            if (funcType instanceof String && ((funcType.toString().equals(GET_TODAY) || funcType.toString().equals(GET_NOW)) || funcType.equals(TO_DATE))) {
                List<ComboItem> funclist = SerializationUtils.fromJsonStringToList(getPageCache().get("funcList"), ComboItem.class);
                for (ComboItem comboItem : funclist) {
                    if (comboItem.getValue().equals(funcType.toString())) {
                        para.put("alias", comboItem.getCaption().getDefaultItem());
                    }
                }
            }
        }
        // A failed panel check leaves the dialog open so the user can correct the input.
        if (checkPass) {
            this.getView().returnDataToParent(para);
            this.getView().close();
        }

    }

    private Object getDefValue() {
        // Reads the panel form's "defaultvalue" field through the cached page id; if no panel view
        // is found, null is returned.
        String pageId = this.getPageCache().get(FUNCPANEL_PAGE_ID);
        IFormView funcFormView = SessionManager.getCurrent().getView(pageId);
        if (funcFormView != null) {
            IDataModel funcModel = funcFormView.getService(IDataModel.class);
            Object defaultValue = funcModel.getValue("defaultvalue");
            // 日期类字段的日期默认值格式化为中等长度的日期时间字符串返回
            List<Map<String, Object>> context = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam(CONTEXT);
            String fieldType = (String) (context.get(0).get(TYPE));
            // Date values from AccountField, DateField and DateTimeField are returned as medium
            // date-time strings in the JVM default locale; other types and non-date values are
            // returned unchanged.
            if ("AccountField".equals(fieldType) && defaultValue instanceof Date) {
                DateFormat mediumDateFormat = DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM, DateFormat.MEDIUM);
                return mediumDateFormat.format((Date) defaultValue);
            }
            if ("DateField".equals(fieldType) || "DateTimeField".equals(fieldType)) {
                if (defaultValue instanceof Date) {
                    DateFormat mediumDateFormat = DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM, DateFormat.MEDIUM);
                    return mediumDateFormat.format((Date) defaultValue);
                }
            }
            return defaultValue;
        }
        return null;
    }

    private Map<String, Object> getDefValueDesign() {
        String pageId = this.getPageCache().get(FUNCPANEL_PAGE_ID);
        // With no panel open, the design is an empty map rather than null.
        if (StringUtils.isBlank(pageId)) {
            return new HashMap<>();
        }
        Map<String, Object> data = new HashMap<>();
        data.put(TYPE, DEF_VALUE_DESIGN);

        IFormView funcFormView = SessionManager.getCurrent().getView(pageId);
        FormViewPluginProxy proxy = funcFormView.getService(FormViewPluginProxy.class);
        AbstractDefValueParamPlugIn plugIn = null;
        if (proxy != null) {
            // The first panel plug-in that extends AbstractDefValueParamPlugIn supplies the
            // parameter.
            for (IFormPlugin p : proxy.getPlugIns()) {
                if (p instanceof AbstractDefValueParamPlugIn) {
                    plugIn = (AbstractDefValueParamPlugIn) p;
                    break;
                }
            }
        }

        data.put(FUNC_TYPE, this.getModel().getValue(FUNC_LIST));

        if (plugIn == null) {
            // Without such a plug-in the parameter is the panel's default value as text, so a
            // missing value becomes the string "null".
            data.put("FuncParameter", String.valueOf(getDefValue()));
        } else {
            StringBuilder sBuilder = new StringBuilder();
            // The plug-in's check writes its message into the builder; on failure the message is
            // shown as a tip, checkPass is cleared and null is returned.
            if (!plugIn.check(sBuilder)) {
                this.getView().showTipNotification(sBuilder.toString());
                checkPass = false;
                return null;
            }

            data.put("FuncParameter", plugIn.returnParameter());
        }

        return data;
    }
}
