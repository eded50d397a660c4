// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

/** Raised before an operation runs; its source is the operation. A plug-in may cancel it. */
public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
