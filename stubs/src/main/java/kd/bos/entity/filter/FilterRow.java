// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.filter;

import java.util.List;

/** One row of a list's filter: a field, a compare type, the values given, and the filter built from them. */
public class FilterRow {
    private final FilterField filterField;
    private final CompareType compareType;
    private final List<String> value;
    private final FilterResult filterResult;

    /** Host side: the row; filterResult holds the filter the host built for it (null for none). */
    public FilterRow(FilterField filterField, CompareType compareType, List<String> value, FilterResult filterResult) {
        this.filterField = filterField;
        this.compareType = compareType;
        this.value = value;
        this.filterResult = filterResult;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public CompareType getCompareType() {
        return compareType;
    }

    /** The values as the user gave them. */
    public List<String> getValue() {
        return value;
    }

    public FilterResult getFilterResult() {
        return filterResult;
    }
}
