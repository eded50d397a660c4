// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.FormView;

/** The view of one bill. */
public class BillView extends FormView implements IBillView {
    /** Host side: a view of the bill form of the show parameter. */
    public BillView(FormShowParameter showParameter, String entityId, IFormView parent) {
        super(showParameter, entityId, parent);
    }
}
