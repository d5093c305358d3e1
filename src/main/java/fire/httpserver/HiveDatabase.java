/*
 * One Hive database name, serialized to JSON by its field.
 */
package fire.httpserver;

public class HiveDatabase {
	public String name;

	public HiveDatabase(String name) {
		this.name = name;
	}
}
