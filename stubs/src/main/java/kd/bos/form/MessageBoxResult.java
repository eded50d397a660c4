// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form;

/** The button a user pressed in a confirm box. */
public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
