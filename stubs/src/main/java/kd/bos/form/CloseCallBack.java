// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form;

import java.io.Serializable;

/**
 * Who is told when an opened form closes: the plug-in or operation of that class on the opening
 * view, under the action id.
 */
public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String className;
    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
