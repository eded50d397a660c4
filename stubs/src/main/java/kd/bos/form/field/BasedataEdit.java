// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

/** The control of a base-data field, with its picker (F7). */
public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void setMustInput(boolean mustInput) {
        // Only recorded here, whereas the platform marks the field as required on the page.
        record("must input " + getKey() + " " + mustInput);
    }

    /**
     * Host side: the user opens the picker. The listeners get the list's show parameter (for the
     * field's base-data entity) and may add filters; it is given back as they left it.
     */
    public ListShowParameter beforeF7Select() {
        BasedataProp property = (BasedataProp) getView().getModel().getProperty(getKey());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(property.getBaseEntityId());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(event);
        }
        return parameter;
    }
}
