// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form;

/** Who is told the answer of a confirm box, and under which id. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final IConfirmCallBack target;

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack target) {
        this.callBackId = callBackId;
        this.target = target;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** Host side: the one told the answer. */
    public IConfirmCallBack getTarget() {
        return target;
    }
}
