// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.control.events;

/** Told when a node of a tree is clicked. */
public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent event);
}
