/*
 * Rewrites QFilter conditions. modifyFilters walks a list of filters and passes each one the
 * matcher accepts (all of them when the matcher is null) to a function that returns a replacement,
 * or null to drop it. modifyNestFilters does the same recursively through a filter's nested AND/OR
 * children and rebuilds the tree from what survives. The modifyCnt and deleteCnt fields of each
 * returned builder count processed and dropped filters, and callers use them to tell whether
 * anything changed. buildSingleFilter ANDs copies of the held filters into one QFilter.
 * RegexFilterNameMatcher selects filters by a regular expression on the property name.
 */
package kd.bos.ext.fi.bd.account.utils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class QFilterBuilder implements Serializable {
	
	private static final long serialVersionUID = 2607013596458482545L;
	
	private static final String AND = "AND";
    private static final String OR = "OR";
    /**
     * add appends a new entry; and/or join the argument onto the last entry instead.
     */
    private LinkedList<QFilter> filters;
    /**
     * Counts filters handed to processFunc, including those it then removed.
     */
    private int modifyCnt = 0;
    /**
     * Counts filters for which processFunc returned null, so deleteCnt never exceeds modifyCnt.
     */
    private int deleteCnt = 0;

    public QFilterBuilder() {
        this.filters = new LinkedList();
    }

    public QFilterBuilder(Collection<QFilter> srcFilters) {
        this();
        if (srcFilters != null && !srcFilters.isEmpty()) {
            this.filters.addAll(srcFilters);
        }

    }

    public QFilterBuilder(QFilter[] srcFilters) {
        // A null array makes Arrays.asList throw NullPointerException.
        this(Arrays.asList(srcFilters));
    }

    public String toString() {
        return "QFilterBuilder{filters=" + this.filters + ", modifyCnt=" + this.modifyCnt + ", deleteCnt=" + this.deleteCnt + '}';
    }

    public static QFilterBuilder modifyFilters(Collection<QFilter> srcFilters, boolean processNestFilter, Function<QFilter, QFilter> processFunc, IQFilterMatcher propMatcher) {
        QFilterBuilder result = new QFilterBuilder();
        // With an empty list or no processFunc the result is an empty builder, not a copy of the
        // source filters; a null srcFilters throws NullPointerException.
        if (!srcFilters.isEmpty() && processFunc != null) {
            boolean isMatchAll = propMatcher == null;
            for (QFilter filter : srcFilters) {
                String propertyName;
                // Null filters and filters without a property name are left out of the result.
                if (filter == null || StringUtils.isEmpty(propertyName = filter.getProperty())) {
                    continue;
                }
                QFilter modifiedFilter;
                // A matched filter goes to processFunc whole, and its nested children are not
                // visited separately.
                if (isMatchAll || propMatcher.test(propertyName, filter)) {
                    ++result.modifyCnt;
                    modifiedFilter = processFunc.apply(filter);
                    if (modifiedFilter == null) {
                        ++result.deleteCnt;
                        continue;
                    }
                } else {
                    // An unmatched filter is kept as is unless nested processing is on and changed
                    // something, in which case it is replaced by the rebuilt filter.
                    modifiedFilter = filter;
                    QFilterBuilder modifiedBuf;
                    if (processNestFilter) {
                        modifiedBuf = modifyNestFilters(filter, processFunc, propMatcher);
                        if (modifiedBuf.modifyCnt > 0) {
                            // If every part of the tree was deleted, buildSingleFilter returns
                            // null, add ignores it, and the filter disappears from the result.
                            modifiedFilter = modifiedBuf.buildSingleFilter();
                        }
                    }
                }

                result.add(modifiedFilter);
            }
            return result;
        } else {
            return result;
        }
    }

    public static QFilterBuilder modifyNestFilters(QFilter srcFilter, Function<QFilter, QFilter> processFunc, IQFilterMatcher propMatcher) {
        QFilterBuilder result = new QFilterBuilder();
        if (srcFilter != null && processFunc != null) {
            List<QFilter.QFilterNest> nestFilters = srcFilter.getNests(false);
            // A filter without nests gives an empty builder with modifyCnt 0, so modifyFilters
            // keeps the original.
            if (nestFilters != null && !nestFilters.isEmpty()) {
                boolean needAdd = true;
                boolean isMatchAll = propMatcher == null;
                // The head is taken with __copy(false), and the loop below attaches the children
                // one at a time with their own operators.
                QFilter modifiedFilter = srcFilter.__copy(false);
                if (isMatchAll || propMatcher.test(modifiedFilter.getProperty(), modifiedFilter)) {
                    ++result.modifyCnt;
                    modifiedFilter = processFunc.apply(modifiedFilter);
                    if (modifiedFilter == null) {
                        ++result.deleteCnt;
                        needAdd = false;
                    }
                }

                // When the head is deleted, the first surviving child takes its place, because
                // and/or on an empty builder just add it.
                if (needAdd) {
                    result.add(modifiedFilter);
                }

                int changeCnt = 0;
                // Example: head a=1 with children AND b=2 and OR c=3, where only b matches and
                // processFunc returns null; modifyCnt and deleteCnt both become 1 and the result
                // is a=1 OR c=3.
                for (QFilter.QFilterNest filter : nestFilters) {
                    if (filter == null || (modifiedFilter = filter.getFilter()) == null) {
                        continue;
                    }

                    modifiedFilter = modifiedFilter.__copy(false);
                    List<QFilter.QFilterNest> childNestFilters = filter.getFilter().getNests(false);
                    if (childNestFilters != null && !childNestFilters.isEmpty()) {
                        // A nested filter with its own nests is rebuilt from the recursion result.
                        QFilterBuilder nestResult = modifyNestFilters(filter.getFilter(), processFunc, propMatcher);
                        modifiedFilter = nestResult.buildSingleFilter();
                        result.modifyCnt += nestResult.modifyCnt;
                        result.deleteCnt += nestResult.deleteCnt;
                    } else if (isMatchAll || propMatcher.test(modifiedFilter.getProperty(), modifiedFilter)) {
                        ++result.modifyCnt;
                        modifiedFilter = processFunc.apply(modifiedFilter);
                        if (modifiedFilter == null) {
                            ++result.deleteCnt;
                        }
                    }

                    // A deleted child is skipped, and a child whose operator is neither AND nor OR
                    // is not attached either.
                    if (modifiedFilter != null) {
                        switch (filter.getOp()) {
                            case AND:
                                result.and(modifiedFilter);
                                break;
                            case OR:
                                result.or(modifiedFilter);
                                break;
                            default:
                                break;
                        }
                    }
                }
                return result;
            } else {
                return result;
            }
        } else {
            return result;
        }
    }

    public final QFilterBuilder add(QFilter f) {
        // Null is ignored, so the list never holds a null entry through add.
        if (f != null) {
            this.filters.add(f);
        }

        return this;
    }

    public QFilterBuilder and(QFilter f) {
        if (this.filters.isEmpty()) {
            this.add(f);
        } else if (f != null) {
            // The argument is joined onto the last held filter with QFilter.and, so the filter
            // count does not grow.
            this.filters.getLast().and(f);
        }

        return this;
    }

    public QFilterBuilder or(QFilter f) {
        if (this.filters.isEmpty()) {
            this.add(f);
        } else if (f != null) {
            this.filters.getLast().or(f);
        }

        return this;
    }

    public int size() {
        return this.filters.size();
    }

    public boolean isEmpty() {
        return this.filters.isEmpty();
    }

    public LinkedList<QFilter> getFilters() {
        // Returns the live list, so changes made by the caller change this builder.
        return this.filters;
    }

    public QFilter buildSingleFilter() {
        // An empty builder gives null, so callers must handle a missing filter.
        if (this.filters.isEmpty()) {
            return null;
        } else {
            Iterator<QFilter> filterIterator = this.filters.iterator();
            // The result is built from copy() of each entry, so the held filters are not changed
            // by the and calls that follow.
            QFilter result = filterIterator.next().copy();

            while(filterIterator.hasNext()) {
                QFilter buf;
                if ((buf = filterIterator.next()) != null) {
                    result.and(buf.copy());
                }
            }

            return result;
        }
    }

    public interface IQFilterMatcher<R> {
        default boolean isEmpty() {
            return false;
        }

        boolean test(String propertyName, QFilter scrFilter);

        /**
         * Only RegexFilterNameMatcher overrides this among the matchers shown; calling it on any
         * other matcher throws IllegalArgumentException.
         */
        default R getMatchCacheResult() {
            throw new IllegalArgumentException("Not Implemented!");
        }

        default boolean test(QFilter scrFilter) {
            return this.test(scrFilter.getProperty(), scrFilter);
        }
    }

    public static class RegexFilterNameMatcher implements IQFilterMatcher<Matcher> {
        private final Pattern pattern;
        /**
         * Holds the Matcher from the most recent test, which getMatchCacheResult returns; it stays
         * null until test is called.
         */
        private Matcher matcher;

        public RegexFilterNameMatcher(String patternStr) {
            this.pattern = Pattern.compile(patternStr);
        }

        public boolean test(String propertyName, QFilter scrFilter) {
            this.matcher = this.pattern.matcher(propertyName);
            // find() succeeds on a match anywhere in the name, so pattern org accepts useorg.id as
            // well; anchor the pattern with ^ and $ to require the whole name.
            return this.matcher.find();
        }

        public Matcher getMatchCacheResult() {
            return this.matcher;
        }
    }
}
