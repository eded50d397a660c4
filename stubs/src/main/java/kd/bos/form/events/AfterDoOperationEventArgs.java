// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

/** Raised after an operation ran; its source is the operation. */
public class AfterDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterDoOperationEventArgs(Object source) {
        super(source);
    }
}
