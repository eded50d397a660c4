// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

/** What FilterBuilder built. */
public class FilterObject {
    private final QFilter filter;

    FilterObject(QFilter filter) {
        this.filter = filter;
    }

    /** The whole filter; null when the condition has no rows. */
    public QFilter getQFilter() {
        return filter;
    }
}
