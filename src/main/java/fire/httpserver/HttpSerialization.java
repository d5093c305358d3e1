/*
 * Converts between JSON and the agent's types with one shared Gson. It reads the request's
 * configuration and schemas, and writes schemas, string lists and Hive database, table and field
 * lists.
 */
package fire.httpserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fire.workflowengine.FireSchema;

import java.util.ArrayList;

public class HttpSerialization {

	/**
	 * HTML escaping is off, so characters such as <, > and = inside strings are written as they
	 * are and not as unicode escapes.
	 */
	private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	public static ConfigurationService fromjson_configurationservice(String json) {
		// ConfigurationService has a no-arg constructor, so any key missing from the JSON keeps
		// its field default, such as hdfs_homeDir "/user".
		return gson.fromJson(json, ConfigurationService.class);
	}

	public static FireSchema fromjson_fireschema(String json) {
		return gson.fromJson(json, FireSchema.class);
	}

	public static String tojson(Object object) {
		return gson.toJson(object);
	}

	public static String tojson_arraylist_fireschema(ArrayList<FireSchema> arr) {
		return gson.toJson(arr);
	}

	public static String tojson_arraylist_string(ArrayList<String> arr) {
		return gson.toJson(arr);
	}

	public static String tojson_arraylist_hivedatabase(ArrayList<HiveDatabase> arr) {
		return gson.toJson(arr);
	}

	public static String tojson_arraylist_hivetable(ArrayList<HiveTable> arr) {
		return gson.toJson(arr);
	}

	public static String tojson_arraylist_hivetablefield(ArrayList<HiveTableField> arr) {
		return gson.toJson(arr);
	}
}
