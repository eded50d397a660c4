// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** The view of a list of bills. */
public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    /** The entity whose bills the list shows. */
    String getBillFormId();

    /** Reads the rows again, keeping the selection. */
    void refreshWithSelected();
}
