// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

/** What a list is opened with: the bill form it lists, its filters and the ids it is linked to. */
public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;
    private final List<Object> linkQueryPkIds = new ArrayList<>();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** The list's form; where none was set, the bill form whose bills it lists. */
    @Override
    public String getFormId() {
        return super.getFormId() == null ? billFormId : super.getFormId();
    }

    /** Host side: the bill form whose bills the list shows. */
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** Whether the list shows its filter panel; nothing is drawn here. */
    public void setShowFilter(boolean showFilter) {
    }

    /** Whether the list shows its quick filter; nothing is drawn here. */
    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    /** Limits the list to the bills of the ids added (a linked query). */
    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }

    /** Host side: the ids added with addLinkQueryPkId. */
    public List<Object> getLinkQueryPkIds() {
        return linkQueryPkIds;
    }
}
