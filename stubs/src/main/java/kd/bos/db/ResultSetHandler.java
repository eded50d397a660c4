// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.db;

import java.sql.ResultSet;

/** Reads the rows of a query; DB.query hands it the open result set and returns what it returns. */
@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
