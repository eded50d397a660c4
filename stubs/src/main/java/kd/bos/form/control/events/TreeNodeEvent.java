// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A tree node was clicked; the source is the tree. */
public class TreeNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;

    public TreeNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
