// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

/**
 * A custom compare type of list filters: the host's filter engine asks it for the filter of a
 * filter row that uses the compare type.
 */
public abstract class AbstractFilterContantParser {

    /** The filter of the row (args.getFilterRow()). */
    protected abstract QFilter getQFilter(FilterContantParserArgs args);

    /** The row's filter as script text, where the parser gives one (else null). */
    protected abstract String getScriptFilter(FilterContantParserArgs args);
}
