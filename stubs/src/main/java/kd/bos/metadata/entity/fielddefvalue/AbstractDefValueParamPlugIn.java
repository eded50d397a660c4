// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.metadata.entity.fielddefvalue;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The plug-in of a default-value function's panel: checks the panel and gives its parameter. */
public abstract class AbstractDefValueParamPlugIn extends AbstractFormPlugin {
    /** False when the panel's input is not right; the reason goes into message. */
    public abstract boolean check(StringBuilder message);

    public abstract Object returnParameter();
}
