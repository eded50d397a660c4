// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * An open form (page). What it is asked to show or change is recorded, not rendered; the host's
 * launcher prints the records.
 */
public interface IFormView {
    String getPageId();

    /** The entity the form shows (the form id for a form of its own). */
    String getEntityId();

    IDataModel getModel();

    Control getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    /** The view that opened this one, or null. */
    IFormView getParentView();

    /** The view's services: its IDataModel, IClientViewProxy and FormViewPluginProxy; null for others. */
    <T> T getService(Class<T> type);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int showTime);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue);

    /** Opens the form; the parameter gets the new page's id. */
    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView();

    void updateView(String key);

    void returnDataToParent(Object data);

    void close();

    /** Runs the operation of that key as its toolbar button does. */
    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String title);
}
