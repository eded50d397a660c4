// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

/** The base of form plug-ins: every event does nothing until overridden. */
public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, IConfirmCallBack, ICloseCallBack {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) view.getControl(key);
    }

    /** Makes this plug-in listen to clicks on the controls of those keys. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            view.getControl(key).addClickListener(this);
        }
    }

    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject event) {
    }

    @Override
    public void afterCreateNewData(EventObject event) {
    }

    @Override
    public void afterBindData(EventObject event) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
    }

    @Override
    public void click(EventObject event) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
    }
}
