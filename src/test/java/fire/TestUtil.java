/*
 * Test helpers that write workflow JSON in the shape WorkflowUI reads, convert it with
 * WorkflowSerializer and run it locally, recording every message. node and workflow build the node
 * and edge JSON, csv and readCsv supply input files, and run clears the messages before building
 * and executing the workflow. messages is a single static list shared by all tests, so runs must
 * not overlap.
 */
package fire;

import fire.context.ContextSingletonHelper;
import fire.context.JobContext;
import fire.nodes.dataset.NodeDatasetStructured;
import fire.workflowengine.JsonWorkflowContext;
import fire.workflowengine.Workflow;
import fire.workflowui.WorkflowSerializer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Builds workflows as the UI sends them and runs them on the one shared local session.
 */
public class TestUtil {
	/**
	 * Filled by RecordingContext in send order and cleared by run, so it holds only the latest
	 * run's output.
	 */
	public static final List<String> messages = new ArrayList<String>();

	public static class RecordingContext extends JsonWorkflowContext {
		private static final long serialVersionUID = 1L;

		@Override
		public String sendMessage(String message) {
			// Records instead of logging, so tests can inspect the JSON messages the run produced.
			messages.add(message);
			return "success";
		}
	}

	public static JobContext jobContext() {
		// Each call passes a new RecordingContext and runs locally but not synchronously, so the
		// synchronous-only cache and run-till-node paths are not taken.
		return ContextSingletonHelper.createJobContext(false, "", "", JobContext.RUNNING_LOCALLY, "",
				new RecordingContext(), "test");
	}

	/**
	 * One node of the UI's JSON: String values go as text fields, anything else as raw JSON.
	 */
	public static String node(int id, Class<?> nodeClass, Object... nameValuePairs) {
		JsonObject node = new JsonObject();
		node.addProperty("id", String.valueOf(id));
		node.addProperty("name", nodeClass.getSimpleName());
		node.addProperty("nodeClass", nodeClass.getName());
		JsonArray fields = new JsonArray();
		for (int i = 0; i < nameValuePairs.length; i += 2) {
			Object value = nameValuePairs[i + 1];
			JsonObject field = new JsonObject();
			field.addProperty("name", (String) nameValuePairs[i]);
			// A non-String value goes as its JSON text with an empty widget; for example, true
			// becomes "true" and the array {"a","b"} becomes ["a","b"] as text.
			field.addProperty("value", value instanceof String ? (String) value : new Gson().toJson(value));
			field.addProperty("widget", value instanceof String ? "textfield" : "");
			fields.add(field);
		}
		node.add("fields", fields);
		return node.toString();
	}

	public static String workflow(String[] nodes, int[]... edges) {
		// nanoTime gives each built workflow its own uuid. Each edge pair {source, target} becomes
		// an edge numbered from 1, its node ids written as strings, as EdgeUI holds them.
		String json = "{\"name\":\"test\",\"uuid\":\"test-" + System.nanoTime() + "\",\"nodes\":["
				+ String.join(",", nodes) + "],\"edges\":[";
		for (int i = 0; i < edges.length; i++) {
			json += (i > 0 ? "," : "") + "{\"id\":" + (i + 1) + ",\"source\":\"" + edges[i][0] + "\",\"target\":\""
					+ edges[i][1] + "\"}";
		}
		return json + "],\"dataSetDetails\":[]}";
	}

	public static Workflow run(String workflowJson) throws Exception {
		messages.clear();
		Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, "");
		workflow.execute(jobContext());
		return workflow;
	}

	public static String csv(String content) throws Exception {
		File file = File.createTempFile("fire", ".csv");
		// The file lives until the JVM exits, so it outlasts the run that reads it.
		file.deleteOnExit();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file.getAbsolutePath();
	}

	public static String readCsv(int id, String path, String colNames, String colTypes) {
		// The schema is passed as a parsed JSON object rather than text, so node writes it as raw
		// JSON; header, a boolean, likewise goes as "true".
		return node(id, NodeDatasetStructured.class, "path", path, "datasetType", "CSV", "separator", ",",
				"header", true, "schema", new Gson().fromJson(
						new fire.workflowengine.FireSchema(colNames, colTypes, null, null).toJSON(), Object.class));
	}
}
