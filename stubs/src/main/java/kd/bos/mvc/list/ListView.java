// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.FormView;

/** The view of a list of an entity's bills, with the rows the user selected; its grid is billlistap. */
public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    /** Host side: a view of the list of the entity. */
    public ListView(FormShowParameter showParameter, String entityId, IFormView parent) {
        super(showParameter, entityId, parent);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public String getBillFormId() {
        return getEntityId();
    }

    @Override
    public void refreshWithSelected() {
        record("refresh");
    }

    @Override
    protected Class<? extends Control> controlClass(String key) {
        return "billlistap".equals(key) ? BillList.class : super.controlClass(key);
    }
}
