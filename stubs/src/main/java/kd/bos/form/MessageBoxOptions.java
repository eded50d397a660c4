// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form;

/** The buttons of a confirm box. */
public enum MessageBoxOptions {
    YesNo, OKCancel
}
