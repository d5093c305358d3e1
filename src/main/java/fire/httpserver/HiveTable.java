/*
 * A Hive table and its database, serialized by field name.
 */
package fire.httpserver;

public class HiveTable {
	public String db;
	public String name;

	public HiveTable(String db, String name) {
		this.db = db;
		this.name = name;
	}
}
