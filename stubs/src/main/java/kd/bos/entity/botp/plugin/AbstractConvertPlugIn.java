// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;

/**
 * A plug-in of a conversion (source bills pushed into target bills): told when the target bills
 * are made and when the conversion is done. The events do nothing here.
 */
public abstract class AbstractConvertPlugIn {
    private MainEntityType tgtMainType;

    /** Host side: the entity of the target bills. */
    public void setTgtMainType(MainEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    /** The target bills are made, their fields mapped from the source bills. */
    public void afterCreateTarget(AfterCreateTargetEventArgs e) {
    }

    /** The conversion is done; the target bills are not saved yet. */
    public void afterConvert(AfterConvertEventArgs e) {
    }
}
