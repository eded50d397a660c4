// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form;

/** The look of a confirm box. */
public enum ConfirmTypes {
    Default, Delete
}
