// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

/** Told which button closed a confirm box it asked for. */
public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent event);
}
