/*
 * One Hive column, with its name and type as text.
 */
package fire.httpserver;

public class HiveTableField {
	public String name;
	public String type;

	public HiveTableField(String name, String type) {
		this.name = name;
		this.type = type;
	}
}
