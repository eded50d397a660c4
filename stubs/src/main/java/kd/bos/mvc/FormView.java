// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.listop.ImportData;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * An open form. What it is asked to show or change is recorded in the session; the confirm box
 * that is open waits for the host's answer, and the forms it opened close when the host says so.
 * An operation is the entity's operation of that key: the class named by "formOperate" in its
 * metadata, else ImportData for type importdata, FormOperate for donothing, refresh and close,
 * DefaultEntityOperate for the others.
 */
public class FormView implements IFormView {
    private final FormShowParameter showParameter;
    private final String entityId;
    private final IFormView parent;
    private IDataModel model;
    private final List<IFormPlugin> plugIns = new ArrayList<>();
    private final Map<String, Class<? extends Control>> controlClasses = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private ConfirmCallBackListener confirmListener;
    private String confirmCustomValue;

    /** Host side: a view of the form of the show parameter, showing the entity's data. */
    public FormView(FormShowParameter showParameter, String entityId, IFormView parent) {
        this.showParameter = showParameter;
        this.entityId = entityId;
        this.parent = parent;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** Host side: the view's data. */
    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** Host side: adds a plug-in, which gets this view. */
    public void addPlugIn(IFormPlugin plugIn) {
        plugIn.setView(this);
        plugIns.add(plugIn);
    }

    /** Host side: the view's plug-ins, in order. */
    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    /** Host side: the class of the control of that key. */
    public void declareControl(String key, Class<? extends Control> controlClass) {
        controlClasses.put(key, controlClass);
    }

    /** Host side: fires the opening events: initialize, registerListener, afterCreateNewData (new data only), afterBindData. */
    public void open(boolean newData) {
        for (IFormPlugin plugIn : plugIns) {
            plugIn.initialize();
        }
        EventObject event = new EventObject(this);
        for (IFormPlugin plugIn : plugIns) {
            plugIn.registerListener(event);
        }
        if (newData) {
            for (IFormPlugin plugIn : plugIns) {
                plugIn.afterCreateNewData(event);
            }
        }
        for (IFormPlugin plugIn : plugIns) {
            plugIn.afterBindData(event);
        }
    }

    /** Host side: the user answers the open confirm box; its listener is told. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        if (listener == null) {
            throw new IllegalStateException("No confirm box is open on " + getPageId());
        }
        confirmListener = null;
        listener.getTarget().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result, confirmCustomValue));
    }

    /**
     * Host side: the last form this view opened with a close call-back (of that action id, when
     * not null) closes returning the data; the call-back's plug-in or operation is told.
     */
    public void closeChild(String actionId, Object returnData) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            CloseCallBack callBack = shownForms.get(i).getCloseCallBack();
            if (callBack != null && (actionId == null || actionId.equals(callBack.getActionId()))) {
                SessionManager session = SessionManager.getCurrent();
                IFormView child = session.getView(shownForms.get(i).getPageId());
                session.record(child, "closed, returning " + SessionManager.show(returnData));
                ICloseCallBack target = (ICloseCallBack) session.callBackTarget(this, callBack.getClassName());
                target.closedCallBack(new ClosedCallBackEvent(child, callBack.getActionId(), returnData));
                return;
            }
        }
        throw new IllegalStateException("No form opened from " + getPageId() + " has a close call-back"
                + (actionId == null ? "" : " for " + actionId));
    }

    @Override
    public Control getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            try {
                control = controlClass(key).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make control " + key, e);
            }
            control.setKey(key, this);
            controls.put(key, control);
        }
        return control;
    }

    /** The declared class, else that of the field of the key (combo, base data, entry), else Control. */
    protected Class<? extends Control> controlClass(String key) {
        Class<? extends Control> declared = controlClasses.get(key);
        if (declared != null) {
            return declared;
        }
        IDataEntityProperty property = model == null ? null : model.getProperty(key);
        if (property instanceof ComboProp) {
            return ComboEdit.class;
        } else if (property instanceof BasedataProp) {
            return BasedataEdit.class;
        } else if (property instanceof DynamicCollectionProperty) {
            return CardEntry.class;
        }
        return Control.class;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == IDataModel.class) {
            return type.cast(model);
        } else if (type == FormViewPluginProxy.class) {
            return type.cast(new FormViewPluginProxy(plugIns));
        } else if (type == IClientViewProxy.class) {
            IClientViewProxy proxy = (action, argument) -> record("client action " + action + " " + SessionManager.show(argument));
            return type.cast(proxy);
        }
        return null;
    }

    @Override
    public void showTipNotification(String message) {
        record("tip " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error notice " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success notice " + message);
    }

    @Override
    public void showSuccessNotification(String message, int showTime) {
        // showTime is ignored here; the platform keeps the notice up for that time.
        record("success notice " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue) {
        // detail and buttonCaptions are taken but neither shown nor recorded, unlike the
        // platform's box, which shows the detail and the given button captions.
        confirmListener = listener;
        confirmCustomValue = customValue;
        record("confirm " + message + " (" + options + ", " + types + ", call-back "
                + (listener == null ? null : listener.getCallBackId()) + (customValue == null ? "" : ", value " + customValue) + ")");
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        SessionManager session = SessionManager.getCurrent();
        StringBuilder sb = new StringBuilder("show form ").append(parameter.getFormId());
        sb.append(" (").append(parameter.getOpenStyle()).append(")");
        if (parameter instanceof BillShowParameter) {
            BillShowParameter bill = (BillShowParameter) parameter;
            sb.append(" bill ").append(bill.getPkId()).append(" ").append(bill.getStatus());
        }
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            sb.append(" filters ").append(list.getListFilterParameter().getQFilters());
            if (list.getListFilterParameter().getFilter() != null) {
                sb.append(" filter ").append(list.getListFilterParameter().getFilter());
            }
            if (list.getBillFormId() != null) {
                sb.append(" bills of ").append(list.getBillFormId());
            }
            if (!list.getLinkQueryPkIds().isEmpty()) {
                sb.append(" linked ").append(SessionManager.show(list.getLinkQueryPkIds()));
            }
        } else if (!(parameter instanceof BillShowParameter) && parameter.getStatus() != null) {
            sb.append(" ").append(parameter.getStatus());
        }
        if (parameter.isHasRight()) {
            sb.append(" has right");
        }
        if (!parameter.getCustomParams().isEmpty()) {
            sb.append(" params ").append(SessionManager.show(parameter.getCustomParams()));
        }
        if (!parameter.getCustPlugins().isEmpty()) {
            sb.append(" plug-ins ").append(parameter.getCustPlugins());
        }
        if (parameter.getCloseCallBack() != null) {
            sb.append(" call-back ").append(parameter.getCloseCallBack().getClassName()).append(" ")
                    .append(parameter.getCloseCallBack().getActionId());
        }
        record(sb.toString());
        shownForms.add(parameter);
        session.open(parameter, this);
    }

    @Override
    public void openUrl(String url) {
        record("open url " + url);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("visible " + visible + " " + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("enable " + enable + " " + String.join(", ", keys));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record("control metadata " + key + " " + SessionManager.show(metadata));
    }

    @Override
    public void updateView() {
        record("update view");
    }

    @Override
    public void updateView(String key) {
        record("update view " + key);
    }

    @Override
    public void returnDataToParent(Object data) {
        // Only recorded; the data is not kept for the parent's close call-back, which here gets
        // only what the host passes to closeChild.
        record("return data to parent " + SessionManager.show(data));
    }

    @Override
    public void close() {
        // Only recorded; the platform closes the page and tells the opener's close call-back,
        // which in this stub happens only through closeChild.
        record("close");
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        Map<String, Object> operation = EntityMetadataCache.getDataEntityOperate(entityId, operateKey);
        if (operation == null) {
            throw new KDBizException("No operation " + operateKey + " in the metadata of " + entityId);
        }
        record("operation " + operateKey + (option == null ? "" : " " + option));
        AbstractOperate operate;
        String className = (String) operation.get("formOperate");
        try {
            operate = className != null ? (AbstractOperate) Class.forName(className).getConstructor().newInstance()
                    : newOperate((String) operation.get("type"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make form operation " + className, e);
        }
        operate.setOperateContext(this, entityId, operation, option);
        return operate.execute();
    }

    private static AbstractOperate newOperate(String type) {
        if ("importdata".equals(type)) {
            return new ImportData();
        } else if ("donothing".equals(type) || "refresh".equals(type) || "close".equals(type)) {
            return new FormOperate();
        }
        return new DefaultEntityOperate();
    }

    @Override
    public void showOperationResult(OperationResult result) {
        record("operation result " + SessionManager.describe(result));
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        record("operation result " + title + " " + SessionManager.describe(result));
    }

    /** Records on this view what it was asked to do. */
    protected void record(String what) {
        SessionManager.getCurrent().record(this, what);
    }

    private static final class PageCache implements IPageCache {
        private final Map<String, String> values = new LinkedHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
