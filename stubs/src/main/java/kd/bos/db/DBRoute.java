// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.db;

/** The name of a database route. Every route reaches the one in-memory database of this stand-in. */
public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
