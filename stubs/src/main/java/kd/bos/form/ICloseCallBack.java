// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

/** Told when a form it opened closes, with the data that form returned. */
public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent event);
}
