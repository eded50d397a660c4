// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;

/**
 * An operation of a form, run as its toolbar button runs it: the confirm message (the rest waits
 * for a Yes or OK), the plug-ins' beforeDoOperation (any may cancel), beforeInvokeOperation (false
 * stops it), invokeOperation, afterInvokeOperation, the plug-ins' afterDoOperation.
 */
public abstract class AbstractOperate {
    private IFormView view;
    private String entityId;
    private String operateKey;
    private String type;
    private LocaleString operateName;
    private OperateOption option;
    private Map<String, Object> parameter = new HashMap<>();
    private ConfirmTypes confirmTypes = ConfirmTypes.Default;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    /** The operation's type in the metadata (submit, audit, donothing, ...). */
    public String getType() {
        return type;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** The operation's parameters: those of its metadata entry ("parameter"), or none. */
    public Map<String, Object> getParameter() {
        return parameter;
    }

    /** The text of the confirm box shown before the operation runs; null for none. */
    public String getConfirmMessage() {
        return null;
    }

    public void setConfirmTypes(ConfirmTypes confirmTypes) {
        this.confirmTypes = confirmTypes;
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    /** Does the operation's work; here nothing, which succeeds. */
    protected OperationResult invokeOperation() {
        return new OperationResult();
    }

    protected void afterInvokeOperation(OperationResult result) {
    }

    /** Called last, once the operation has run and the plug-ins were told; here nothing. */
    protected void afterOperationClose(OperationResult result) {
    }

    /** Shows that the operation went through: "name成功". */
    protected void showSuccessMessage() {
        view.showSuccessNotification(operateName.getLocaleValue() + "成功");
    }

    /**
     * Host side: the view, the entity and the operation's metadata entry (key, type, name, parameter)
     * it runs for, and the option it is given (null for an empty one).
     */
    public void setOperateContext(IFormView view, String entityId, Map<String, Object> operation, OperateOption option) {
        this.view = view;
        this.entityId = entityId;
        this.operateKey = (String) operation.get("key");
        this.type = (String) operation.get("type");
        Object name = operation.get("name");
        if (name instanceof Map) {
            this.operateName = new LocaleString();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) name).entrySet()) {
                this.operateName.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        } else {
            this.operateName = new LocaleString(name == null ? operateKey : name.toString());
        }
        this.option = option == null ? OperateOption.create() : option;
        if (operation.get("parameter") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) operation.get("parameter")).entrySet()) {
                parameter.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    /**
     * Host side: runs the operation as its button does (see the class comment). Gives back the
     * result, or null when it waits for the confirm box or a plug-in cancelled it.
     */
    public OperationResult execute() {
        return execute(false);
    }

    private OperationResult execute(boolean confirmed) {
        SessionManager session = SessionManager.getCurrent();
        session.keepCallBackTarget(this);
        String message = confirmed ? null : getConfirmMessage();
        if (message != null) {
            view.showConfirm(message, MessageBoxOptions.YesNo, confirmTypes,
                    new ConfirmCallBackListener("operation " + operateKey, event -> {
                        if (event.getResult() == MessageBoxResult.Yes || event.getResult() == MessageBoxResult.OK) {
                            execute(true);
                        }
                    }));
            return null;
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(this);
        for (IFormPlugin plugIn : view.getService(FormViewPluginProxy.class).getPlugIns()) {
            plugIn.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            session.record(view, "operation " + operateKey + " cancelled");
            return null;
        }
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            session.record(view, "operation " + operateKey + " stopped");
            return result;
        }
        result = invokeOperation();
        session.record(view, "operation " + operateKey + " " + SessionManager.describe(result));
        afterInvokeOperation(result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this);
        for (IFormPlugin plugIn : view.getService(FormViewPluginProxy.class).getPlugIns()) {
            plugIn.afterDoOperation(after);
        }
        afterOperationClose(result);
        return result;
    }
}
