// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form;

/** How a form is opened. */
public enum ShowType {
    Modal, InContainer, PageDrawer, MainNewTabPage
}
