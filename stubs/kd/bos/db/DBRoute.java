// Stand-in for the host platform's class kd.bos.db.DBRoute.
package kd.bos.db;

/**
 * Names the database a query goes to.
 */
public class DBRoute {

	public static final DBRoute basedata = new DBRoute("basedata");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
