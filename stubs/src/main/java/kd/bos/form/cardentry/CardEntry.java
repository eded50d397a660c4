// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.cardentry;

import kd.bos.form.control.Control;

/** An entry shown as one card a row. */
public class CardEntry extends Control {
    /** Shows or hides the named controls of one card. */
    public void setChildVisible(boolean visible, int row, String... keys) {
        // Only recorded here, whereas the platform shows or hides these controls on that card.
        record("card " + getKey() + " row " + row + " visible " + visible + " " + String.join(", ", keys));
    }
}
