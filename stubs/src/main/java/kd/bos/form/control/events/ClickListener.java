// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Told when a control is clicked; the event's source is the control. */
public interface ClickListener {
    void click(EventObject event);
}
