// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.xdb.sharding.sql;

/** The comparison of a sharding hint condition. */
public enum FilterType {
    ge, le, in_range
}
