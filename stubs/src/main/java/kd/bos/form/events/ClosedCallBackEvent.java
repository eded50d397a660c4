// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

/** An opened form closed: the action id of its CloseCallBack and the data it returned. */
public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
