// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.SessionManager;

/** A control of a view, found by its key; what it is asked to change is recorded on its view. */
public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Host side: places the control on its view under its key. */
    public void setKey(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    /** Host side: the user clicks the control. */
    public void click() {
        EventObject event = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(event);
        }
    }

    /** Records on the control's view what it was asked to do. */
    protected void record(String what) {
        // Every control in the stub only writes what it was asked to do to the current session's
        // record for its view, whereas the platform's controls change the page in the browser.
        SessionManager.getCurrent().record(view, what);
    }
}
