// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.db;

/** The kind of a database. The project only holds it in a field, so no kind is named here. */
public enum DBType {
}
