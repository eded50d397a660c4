// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

/** The filter built for a filter row. */
public class FilterResult {
    private final QFilter filter;

    /** Host side: the row's filter (null for none). */
    public FilterResult(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getQFilter() {
        return filter;
    }
}
