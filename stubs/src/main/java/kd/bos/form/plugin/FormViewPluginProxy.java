// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.plugin;

import java.util.List;

/** The plug-ins of a view, in the order they run. */
public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns;

    /** Host side: over the view's plug-ins. */
    public FormViewPluginProxy(List<IFormPlugin> plugIns) {
        this.plugIns = plugIns;
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }
}
