// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** What a bill is opened with: the form parameters, the bill's primary key and its status. */
public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
