// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

/** A base-data entity's controller; the host calls it while it builds the entity's list. */
public abstract class AbstractBasedataController {
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
    }
}
