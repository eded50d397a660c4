// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.bill;

/** Whether a bill opens new, for editing or for viewing. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
