/*
 * Rebuilds a Node from the two-element array ["class name", {fields}]: it loads the class by name,
 * filters the fields, and lets Gson fill an instance of that class. findField searches the class
 * and its superclasses for each key's declared field. An empty-string value for a field not typed
 * String is dropped beforehand, so Gson leaves that field's default instead of failing on "".
 */
package fire.workflowengine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads a node from the JSON form ["class name", {fields}] that Node.tojson writes.
 */
public class Serializer {

	public static Node nodefromjson(String json) throws Exception {
		JsonArray array = JsonParser.parseString(json).getAsJsonArray();
		Class<?> cls = Class.forName(array.get(0).getAsString());
		JsonObject fields = array.get(1).getAsJsonObject();
		// an empty string sent for a field that is not text leaves its default
		for (Map.Entry<String, JsonElement> entry : new ArrayList<Map.Entry<String, JsonElement>>(fields.entrySet())) {
			JsonElement value = entry.getValue();
			Field field = findField(cls, entry.getKey());
			if (field != null && field.getType() != String.class && value.isJsonPrimitive()
					&& value.getAsJsonPrimitive().isString() && value.getAsString().length() == 0) {
				fields.remove(entry.getKey());
			}
		}
		Node node = (Node) new Gson().fromJson(fields, cls);
		// nextNodes is transient, so Gson never fills it, and it may be null when Gson built the
		// instance without running the field initializer; an empty list takes its place.
		if (node.nextNodes == null) {
			node.nextNodes = new ArrayList<Node>();
		}
		return node;
	}

	private static Field findField(Class<?> cls, String name) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					return field;
				}
			}
		}
		return null;
	}
}
