// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/** A confirm box was closed: its call-back id, the button pressed and the custom value it carried. */
public class MessageBoxClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final MessageBoxResult result;
    private final String customValue;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customValue) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.customValue = customValue;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    /** The custom value given to showConfirm (the host's name is spelt so). */
    public String getCustomVaule() {
        return customValue;
    }
}
