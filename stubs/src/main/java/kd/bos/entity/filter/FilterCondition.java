// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved filter, as its JSON holds it: {"filterRow": [{"fieldName": "org", "compareType": "in",
 * "value": [100, 101]}, {"fieldName": "billstatus", "compareType": "=", "value": ["C"], "logic": "and"}]}.
 */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
