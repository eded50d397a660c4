// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * A form plug-in: the host makes it by class name, gives it its view, and calls it on the form's
 * events, in the order of the declarations below for opening.
 */
public interface IFormPlugin {
    /** Host side: the view the plug-in works on. */
    void setView(IFormView view);

    void initialize();

    void registerListener(EventObject event);

    void afterCreateNewData(EventObject event);

    void afterBindData(EventObject event);

    void propertyChanged(PropertyChangedArgs event);

    void beforeDoOperation(BeforeDoOperationEventArgs event);

    void afterDoOperation(AfterDoOperationEventArgs event);
}
