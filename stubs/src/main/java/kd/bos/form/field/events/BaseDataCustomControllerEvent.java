// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.field.events;

import kd.bos.list.ListShowParameter;

/** Raised while the host builds a base-data list, before it reads the rows. */
public class BaseDataCustomControllerEvent {
    private final ListShowParameter listShowParameter;

    public BaseDataCustomControllerEvent(ListShowParameter listShowParameter) {
        this.listShowParameter = listShowParameter;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }
}
