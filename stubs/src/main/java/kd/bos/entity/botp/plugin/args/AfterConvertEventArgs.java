// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

/** The target bills of a conversion that is done. */
public class AfterConvertEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    /** Host side: the event on those target bills. */
    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
