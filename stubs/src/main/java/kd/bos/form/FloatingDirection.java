// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form;

/** Where a drawer floats. */
public enum FloatingDirection {
    RightCenter
}
