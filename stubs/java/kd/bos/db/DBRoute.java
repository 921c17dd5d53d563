/* Plain stand-in of the host platform: the database an SQL statement runs on (one in-memory database here). */
package kd.bos.db;

public class DBRoute {

    private final Object routeKey;

    public DBRoute(Object routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return String.valueOf(routeKey);
    }
}
