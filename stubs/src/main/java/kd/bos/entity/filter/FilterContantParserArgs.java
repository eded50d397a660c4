// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;

/** What a custom compare type's parser gets: the list's entity, all its filter rows and the row to parse. */
public class FilterContantParserArgs {
    private final MainEntityType mainEntityType;
    private final List<FilterRow> filterRows;
    private final FilterRow filterRow;

    /** Host side: the entity, the list's filter rows, and the row (one of them) that uses the compare type. */
    public FilterContantParserArgs(MainEntityType mainEntityType, List<FilterRow> filterRows, FilterRow filterRow) {
        this.mainEntityType = mainEntityType;
        this.filterRows = filterRows;
        this.filterRow = filterRow;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }

    public FilterRow getFilterRow() {
        return filterRow;
    }

    /** The field of the row to parse. */
    public String getFieldName() {
        return filterRow.getFilterField().getFieldName();
    }
}
