// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.bill;

import kd.bos.form.IFormView;

/** The view of one bill; its model is an IBillModel. */
public interface IBillView extends IFormView {
}
