// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

/** A condition that tells the sharding layer which shards a statement touches; kept only as given. */
public class HintCondition {
    private final String field;
    private final FilterType filterType;
    private final Object value;

    public HintCondition(String field, FilterType filterType, Object value) {
        this.field = field;
        this.filterType = filterType;
        this.value = value;
    }

    @Override
    public String toString() {
        return field + " " + filterType + " " + value;
    }
}
