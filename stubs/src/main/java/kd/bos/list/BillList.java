// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/** The grid control of a list view (key billlistap): the list's entity and selected rows. */
public class BillList extends Control {
    public String getEntityId() {
        return ((IListView) getView()).getBillFormId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }
}
