// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

/** The control of a combo field. */
public class ComboEdit extends Control {
    public void setComboItems(List<ComboItem> items) {
        // Only recorded here, whereas the platform puts these choices into the combo on the page.
        record("combo " + getKey() + " items " + items);
    }
}
