// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An SQL text built in pieces with its parameters. Pieces are joined with a space where neither
 * side has one, so "... where" followed by "a.fid = ?" reads "... where a.fid = ?".
 */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String sqlPart, Object... sqlParams) {
        join(sqlPart);
        if (sqlParams != null) {
            Collections.addAll(params, sqlParams);
        }
        return this;
    }

    /** Appends "field IN (?, ...)" with one parameter per value; no values give "field IN (NULL)", which matches no row. */
    public SqlBuilder appendIn(String field, Object[] values) {
        join(field);
        if (values == null || values.length == 0) {
            join("IN (NULL)");
            return this;
        }
        StringBuilder in = new StringBuilder("IN (");
        for (int i = 0; i < values.length; i++) {
            in.append(i == 0 ? "?" : ", ?");
            params.add(values[i]);
        }
        join(in.append(')').toString());
        return this;
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        return appendIn(field, values == null ? null : values.toArray());
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }

    private void join(String part) {
        if (part == null || part.isEmpty()) {
            return;
        }
        if (sql.length() > 0 && !Character.isWhitespace(sql.charAt(sql.length() - 1))
                && !Character.isWhitespace(part.charAt(0))) {
            sql.append(' ');
        }
        sql.append(part);
    }
}
