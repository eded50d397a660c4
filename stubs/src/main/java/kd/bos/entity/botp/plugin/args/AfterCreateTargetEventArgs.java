// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

/** The target bills just made by a conversion. */
public class AfterCreateTargetEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    /** Host side: the event on those target bills. */
    public AfterCreateTargetEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
