/*
 * Runs workflows through the agent and checks what comes back. That covers node input and output
 * schemas, synchronous previews whose last message is the chosen node's table, reuse of cached
 * results, previews after a parameter change, and asynchronous runs. An asynchronous run posts its
 * messages to a local receiver, and a "stop" reply ends the run. Workflows are JSON built by
 * `TestUtil` from node strings and edge pairs. `preview` returns the cell values of the final
 * table message, and `tables` reduces posted messages to the ids of the nodes that sent tables.
 */
package fire.httpserver;

import static fire.httpserver.Agent.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import fire.TestUtil;
import fire.nodes.dataset.NodeDatasetCSV;
import fire.nodes.etl.NodeAssert;
import fire.nodes.etl.NodeColumnFilter;
import fire.nodes.etl.NodeRowFilter;
import fire.nodes.structuredstreaming.NodeStructuredStreamingCSV;
import fire.nodes.util.NodeSpecifyParameters;
import fire.nodes.util.NodePrintFirstNRows;
import fire.workflowengine.FireSchema;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentWorkflowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ConfigurationService cs = new ConfigurationService();

	/** Reads name,age (1), keeps name (2), prints (3), prints again (4). */
	private static String workflow(String csvPath) {
		// The edges chain the nodes 1→2→3→4.
		return TestUtil.workflow(new String[] { TestUtil.readCsv(1, csvPath, "name age", "string integer"),
				TestUtil.node(2, NodeColumnFilter.class, "outputCols", new String[] { "name" }),
				TestUtil.node(3, NodePrintFirstNRows.class, "n", 5), TestUtil.node(4, NodePrintFirstNRows.class, "n", 5) },
				new int[] { 1, 2 }, new int[] { 2, 3 }, new int[] { 3, 4 });
	}

	/** The last message of a synchronous run: the table of the chosen node. */
	private String preview(String workflowJson, String nodeId) throws Exception {
		// The reply is a JSON array of message strings; in the table message, `cellValues` starts
		// with a row of names, then a row of Spark type names, then the data rows.
		String[] messages = new Gson().fromJson(
				post(cs, "executeWorkflowLocallySynchronous", "workflowJson", workflowJson, "nodeId", nodeId), String[].class);
		JsonObject table = JsonParser.parseString(messages[messages.length - 1]).getAsJsonObject();
		assertEquals("table", table.get("type").getAsString());
		return table.get("content").getAsJsonObject().get("cellValues").toString();
	}

	@Test
	public void schemasOfNodes() throws Exception {
		String wf = workflow(TestUtil.csv("name,age\nann,30\n"));
		// The input schemas come back as an array with one entry per parent; node 2 has a single
		// parent, node 1.
		FireSchema[] input = new Gson().fromJson(post(cs, "getInputSchemaOfNode", "workflowJson", wf, "nodeId", "2"),
				FireSchema[].class);
		assertArrayEquals(new String[] { "name", "age" }, input[0].colNames);
		FireSchema output = HttpSerialization
				.fromjson_fireschema(post(cs, "getOutputSchemaOfNode", "workflowJson", wf, "nodeId", "2"));
		assertArrayEquals(new String[] { "name" }, output.colNames);
	}

	/** Both CSV readers hand on the names and types that getOutputSchemaOfNode gives, and so does the static walk. */
	@Test
	public void csvReadersHandOnTheSchemaTheAgentGives() throws Exception {
		File dir = tmp.newFolder();
		// There is no header row, so the columns are named C0, C1 and C2, and their values make
		// them integer, string and double.
		Files.writeString(new File(dir, "a.csv").toPath(), "1,x,2.5\n3,y,4\n");
		for (Class<?> reader : new Class<?>[] { NodeDatasetCSV.class, NodeStructuredStreamingCSV.class }) {
			// The filter "C0 > 2" keeps only the row 3,y,4, and its 4 is shown as "4.0" because C2
			// is a double.
			String wf = TestUtil.workflow(new String[] { TestUtil.node(1, reader, "path", dir.getPath()),
					TestUtil.node(2, NodeRowFilter.class, "conditionExpr", "C0 > 2"), TestUtil.node(3, NodePrintFirstNRows.class) },
					new int[] { 1, 2 }, new int[] { 2, 3 });
			String output = post(cs, "getOutputSchemaOfNode", "workflowJson", wf, "nodeId", "1");
			assertTrue(output, output.contains("\"colNames\":[\"C0\",\"C1\",\"C2\"],\"colTypes\":[\"INTEGER\",\"STRING\",\"DOUBLE\"]"));
			String input = post(cs, "getInputSchemaOfNode", "workflowJson", wf, "nodeId", "2");
			// The input schema of node 2 must contain node 1's output JSON up to `colFormats`, so
			// names and types are compared but formats are not.
			assertTrue(input, input.contains(output.substring(0, output.indexOf("colFormats"))));
			assertEquals("[[\"C0\",\"C1\",\"C2\"],[\"IntegerType\",\"StringType\",\"DoubleType\"],[\"3\",\"y\",\"4.0\"]]",
					preview(wf, "2"));
		}
	}

	/** A preview after a parameter's value changes shows rows computed with the new value, not cached ones. */
	@Test
	public void previewAfterAParameterChange() throws Exception {
		// Node 4 has no edges and sets the parameter `count` to 42, so the assertion "count > 30"
		// holds and node 3 shows the row.
		String wf = TestUtil.workflow(new String[] { TestUtil.readCsv(1, TestUtil.csv("name,age\nann,30\n"), "name age",
				"string integer"), TestUtil.node(2, NodeAssert.class, "expression", "count > 30"),
				TestUtil.node(3, NodePrintFirstNRows.class),
				TestUtil.node(4, NodeSpecifyParameters.class, "names", new String[] { "count" }, "values", new String[] { "42" }) },
				new int[] { 1, 2 }, new int[] { 2, 3 });
		assertEquals("[[\"name\",\"age\"],[\"StringType\",\"IntegerType\"],[\"ann\",\"30\"]]", preview(wf, "3"));
		// The node JSON sits inside the workflow JSON as an escaped string, so the value is
		// matched as \"42\" and replaced with \"10\", which makes the assertion fail.
		String messages = post(cs, "executeWorkflowLocallySynchronous", "workflowJson",
				wf.replace("\\\"42\\\"", "\\\"10\\\""), "nodeId", "3");
		// A failed assertion gives "Result : false", and no table follows it.
		assertTrue(messages, messages.contains("Result : false") && !messages.contains("table"));
	}

	@Test
	public void previewThenPreviewFromTheCache() throws Exception {
		String csv = TestUtil.csv("name,age\nann,30\nbob,40\n");
		String wf = workflow(csv);
		String expected = "[[\"name\"],[\"StringType\"],[\"ann\"],[\"bob\"]]";
		// This first preview fills the cache that the second preview reads.
		assertEquals(expected, preview(wf, "2"));
		// node 2 now takes its input from the cache, so the file is no longer read
		new File(csv).delete();
		assertEquals(expected, preview(wf, "2"));
	}

	@Test
	public void runPostsMessagesAndAStopReplyStopsIt() throws Exception {
		// The receiver's handler runs on server threads while the test reads the list, so the list
		// must be thread-safe.
		List<String> received = new CopyOnWriteArrayList<String>();
		// A one-element array lets the handler, which needs an effectively final variable, read a
		// reply that the test later changes to "stop".
		String[] reply = { "success" };
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The decoded body has the form "jobId=<id>&message=<JSON>".
			received.add(URLDecoder.decode(body, StandardCharsets.UTF_8));
			byte[] answer = reply[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		receiver.start();
		try {
			cs.app_postMessageURL = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/messages";
			String wf = workflow(TestUtil.csv("name,age\nann,30\n"));
			// An asynchronous run answers with an empty body; its messages go to
			// `app_postMessageURL`.
			assertEquals("", post(cs, "executeWorkflowLocally", "workflowJson", wf, "jobid", "7"));
			// "34" means that only the two print nodes, 3 and then 4, posted tables.
			assertTrue(received.toString(), tables(received).equals("34") && received.get(0).startsWith("jobId=7&message={"));

			// a CSV stream in a full run hands the rows of the files present on, then the run ends
			received.clear();
			File dir = tmp.newFolder();
			Files.writeString(new File(dir, "a.csv").toPath(), "ann,30\n");
			String stream = TestUtil.workflow(new String[] { TestUtil.node(1, NodeStructuredStreamingCSV.class, "path",
					dir.getPath()), TestUtil.node(2, NodePrintFirstNRows.class) }, new int[] { 1, 2 });
			assertEquals("", post(cs, "executeWorkflowLocally", "workflowJson", stream, "jobid", "9"));
			// The stream's first table comes from node 2, and the rows of a.csv reach the
			// receiver.
			assertTrue(received.toString(), tables(received).startsWith("2") && received.toString().contains("ann"));

			received.clear();
			// From here on, every post is answered with "stop".
			reply[0] = "stop";
			assertEquals("", post(cs, "executeWorkflowLocally", "workflowJson", wf, "jobid", "8"));
			// the run ends at the first reply
			assertEquals(received.toString(), 1, received.size());
		} finally {
			// Stopping in `finally` frees the receiver's port even when an assertion fails.
			receiver.stop(0);
		}
	}

	/** The ids of the nodes whose tables were posted, in order. */
	private static String tables(List<String> posts) {
		String ids = "";
		for (String post : posts) {
			// The JSON starts 9 characters after "&message=". Table ids are joined with no
			// separator, so tables from nodes 3 and 4 give "34".
			JsonObject message = JsonParser.parseString(post.substring(post.indexOf("&message=") + 9)).getAsJsonObject();
			ids += message.get("type").getAsString().equals("table") ? message.get("id").getAsString() : "";
		}
		return ids;
	}
}
