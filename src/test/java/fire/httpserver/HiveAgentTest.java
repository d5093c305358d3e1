/*
 * Exercises the agent's Hive functions, hive: paths, and the Hive, HiveQL and Databricks nodes
 * against a Hive JDBC host. The `@BeforeClass` method fills one shared cluster-mode configuration,
 * starts a receiver for posted messages, and recreates database hivetest with a three-row table
 * `cars` that every test reads. `ddl` sends a statement through `hive_executeDDL`. `preview` runs
 * node 2 synchronously and returns its cell values. `run` clears the posted messages, chains the
 * given nodes in order and starts an asynchronous run with the parameter minId=1.
 */
package fire.httpserver;

import static fire.TestUtil.node;
import static fire.TestUtil.workflow;
import static fire.httpserver.Agent.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fire.HiveHost;
import fire.nodes.databricks.NodeReadDatabricksTable;
import fire.nodes.databricks.NodeSaveDatabricksTable;
import fire.nodes.etl.NodeRunHiveQL;
import fire.nodes.etl.NodeRunHiveQLUsingBeeline;
import fire.nodes.hive.NodeHIVE;
import fire.nodes.util.NodePrintFirstNRows;
import fire.workflowengine.FireSchema;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

/**
 * The Hive functions, hive: paths and the Hive, HiveQL and Databricks nodes through the agent, against Spark's
 * Thrift server (the HiveServer2 and Databricks SQL stand-in).
 */
public class HiveAgentTest {
	static final ConfigurationService cs = new ConfigurationService();
	/**
	 * Holds the decoded bodies the agent posts; it is shared across tests and only `run` clears
	 * it.
	 */
	static final List<String> posted = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void hosts() throws Exception {
		cs.app_runOnCluster = true;
		cs.hdfs_namenodeURI = "file://";
		cs.hive_JDBC_DRIVER = HiveHost.DRIVER;
		cs.hive_JDBC_DB_URL = HiveHost.url();
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", exchange -> {
			posted.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
					StandardCharsets.UTF_8));
			// The length 7 is the byte count of "success".
			exchange.sendResponseHeaders(200, 7);
			exchange.getResponseBody().write("success".getBytes());
			exchange.close();
		});
		receiver.start();
		cs.app_postMessageURL = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/";
		ddl("CREATE DATABASE IF NOT EXISTS hivetest", "default");
		// The tables the tests create are dropped first so that each run starts from the same
		// state.
		for (String table : new String[] { "cars", "cars_copy", "cars_dbx", "hql1" })
			ddl("DROP TABLE IF EXISTS " + table, "hivetest");
		ddl("CREATE TABLE cars (id INT, name STRING)", "hivetest");
		ddl("INSERT INTO cars VALUES (1, 'a'), (2, 'b'), (3, 'c')", "hivetest");
	}

	static String ddl(String ddl, String db) throws Exception {
		// `offset` skips leading rows of the reply: at 0 the column-name row comes first, and at 2
		// only the third data row is returned.
		return post(cs, "hive_executeDDL", "ddl", ddl, "offset", "0", "db", db);
	}

	static String preview(String workflowJson, String... pairs) throws Exception {
		// `copyOf` pads the array with nulls up to 4 + pairs.length, and `arraycopy` fills those
		// slots with the extra pairs; six extra strings give a request of ten.
		String[] request = Arrays.copyOf(new String[] { "workflowJson", workflowJson, "nodeId", "2" }, 4 + pairs.length);
		System.arraycopy(pairs, 0, request, 4, pairs.length);
		String[] messages = new Gson().fromJson(post(cs, "executeWorkflowLocallySynchronous", request), String[].class);
		return JsonParser.parseString(messages[messages.length - 1]).getAsJsonObject().get("content").getAsJsonObject()
				.get("cellValues").toString();
	}

	static String run(String... nodes) throws Exception {
		posted.clear();
		// One edge per neighbouring pair, so three nodes give [1,2] and [2,3], and a single node
		// gives no edges.
		int[][] edges = new int[nodes.length - 1][];
		for (int i = 1; i < nodes.length; i++)
			edges[i - 1] = new int[] { i, i + 1 };
		// "minId=1" supplies the value for `$minId` in the query used by `databricksTables`.
		return post(cs, "executeWorkflowLocally", "workflowJson", workflow(nodes, edges), "parameters", "minId=1");
	}

	@Test
	public void browseAndPage() throws Exception {
		HiveUtilUsingJDBCNonKerberos.main(new String[0]);
		assertTrue(post(cs, "hive_listAllDatabases").contains("{\"name\":\"hivetest\"}"));
		assertEquals("[{\"db\":\"hivetest\",\"name\":\"cars\"}]", post(cs, "hive_listAllTables", "db", "hivetest"));
		assertEquals("[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"}]",
				post(cs, "hive_getTableFields", "db", "hivetest", "table", "cars"));
		FireSchema schema = HttpSerialization
				.fromjson_fireschema(post(cs, "hive_getTableSchema", "db", "hivetest", "table", "cars"));
		assertEquals("[id, name][INTEGER, STRING]", Arrays.toString(schema.colNames) + Arrays.toString(schema.colTypes));
		assertEquals("[[\"1\",\"a\"],[\"2\",\"b\"],[\"3\",\"c\"]]",
				post(cs, "hive_getTableRows", "db", "hivetest", "table", "cars"));
		assertEquals("[[\"id\",\"name\"],[\"1\",\"a\"],[\"2\",\"b\"],[\"3\",\"c\"]]", ddl("SELECT * FROM cars ORDER BY id", "hivetest"));
		assertEquals("[[\"3\",\"c\"]]", post(cs, "hive_executeDDL", "ddl", "SELECT * FROM cars ORDER BY id", "offset", "2",
				"db", "hivetest"));
		String missing = post(cs, "hive_getTableSchema", "db", "hivetest", "table", "nosuch");
		assertTrue(missing, missing.startsWith("Error : "));
		// a URL that names a database gives way to the one asked for
		ConfigurationService named = new ConfigurationService();
		named.app_runOnCluster = true;
		named.hive_JDBC_DRIVER = HiveHost.DRIVER;
		named.hive_JDBC_DB_URL = HiveHost.url() + "/default";
		assertEquals("[{\"db\":\"hivetest\",\"name\":\"cars\"}]", post(named, "hive_listAllTables", "db", "hivetest"));
	}

	@Test
	public void hivePathsAndNodeHIVE() throws Exception {
		// A path of the form hive:<db>:<table> is read as that table.
		assertEquals("{\"headers\":[\"id\",\"name\"],\"cells\":[[\"1\",\"a\"],[\"2\",\"b\"],[\"3\",\"c\"]]}",
				post(cs, "getSampleDataForPath", "path", "hive:hivetest:cars", "header", "true"));
		FireSchema schema = HttpSerialization.fromjson_fireschema(post(cs, "schemaForPathJSON", "path", "hive:hivetest:cars"));
		assertEquals("[id, name]", Arrays.toString(schema.colNames));
		String hive = node(1, NodeHIVE.class, "db", "hivetest", "table", "cars");
		String wf = workflow(new String[] { hive, node(2, NodePrintFirstNRows.class) }, new int[] { 1, 2 });
		schema = HttpSerialization
				.fromjson_fireschema(post(cs, "getOutputSchemaOfNode", "workflowJson", wf, "nodeId", "1"));
		assertEquals("[id, name][INTEGER, STRING]", Arrays.toString(schema.colNames) + Arrays.toString(schema.colTypes));
		assertEquals("[[\"id\",\"name\"],[\"IntegerType\",\"StringType\"],[\"1\",\"a\"],[\"2\",\"b\"],[\"3\",\"c\"]]",
				preview(wf));
		// An empty reply means the run succeeded, and the copy then holds all three rows under
		// Spark's column name `count(1)`.
		assertEquals("", run(hive, node(2, NodeSaveDatabricksTable.class, "database", "hivetest", "table", "cars_copy")));
		assertEquals("[[\"count(1)\"],[\"3\"]]", ddl("SELECT count(*) FROM cars_copy", "hivetest"));
	}

	@Test
	public void databricksTables() throws Exception {
		String wf = workflow(new String[] { node(1, NodeReadDatabricksTable.class, "db", "hivetest", "table", "cars"),
				node(2, NodePrintFirstNRows.class) }, new int[] { 1, 2 });
		// The Databricks connection settings are passed as extra request pairs after `nodeId`.
		assertEquals("[[\"id\",\"name\"],[\"IntegerType\",\"StringType\"],[\"1\",\"a\"],[\"2\",\"b\"],[\"3\",\"c\"]]",
				preview(wf, "databricksJDBCUrl", HiveHost.url() + "/default;", "databricksUserName", "u",
						"databricksPassword", "p"));
		// With `$minId` set to 1, only ids 2 and 3 are kept, and their names are upper-cased to B
		// and C.
		assertEquals("", run(node(1, NodeReadDatabricksTable.class, "query",
				"select id, upper(name) name from hivetest.cars where id > $minId"),
				node(2, NodeSaveDatabricksTable.class, "database", "hivetest", "table", "cars_dbx", "partitionBy", "name")));
		assertEquals("[[\"name\",\"id\"],[\"B\",\"2\"],[\"C\",\"3\"]]",
				ddl("SELECT name, id FROM cars_dbx ORDER BY id", "hivetest"));
	}

	/** The failing query's long error (it quotes the query) fills beeline's stderr while its stdout is open. */
	@Test(timeout = 600000)
	public void hiveQLThroughBeeline() throws Exception {
		// The first node creates hql1 from ids 2 and 3, so beeline's count of its rows is 2, and
		// it is posted as a text table with "| n |" and "| 2 |" cells.
		assertEquals(posted.toString(), "", run(node(1, NodeRunHiveQL.class, "hql", "CREATE TABLE hivetest.hql1 AS\nSELECT id FROM hivetest.cars WHERE id > 1"),
				node(2, NodeRunHiveQLUsingBeeline.class, "hql", "SELECT count(*) AS n FROM hivetest.hql1")));
		assertTrue(posted.toString(), posted.toString().matches("(?s).*\\| n +\\|.*\\| 2 +\\|.*"));
		// A missing table gives this error, and beeline's output names TABLE_OR_VIEW_NOT_FOUND.
		assertEquals("Error : Run Hive QL Using Beeline failed",
				run(node(1, NodeRunHiveQLUsingBeeline.class, "hql", "SELECT * FROM hivetest.nosuch")).trim());
		assertTrue(posted.toString().contains("TABLE_OR_VIEW_NOT_FOUND"));
		// Numbers 1 to 10000 joined by commas take 48893 characters, so the quoted error is very
		// long; the run must still end with the same error within the ten-minute timeout.
		assertEquals("Error : Run Hive QL Using Beeline failed",
				run(node(1, NodeRunHiveQLUsingBeeline.class, "hql", "SELECT * FROM hivetest.nosuch WHERE id IN ("
						+ IntStream.rangeClosed(1, 10000).mapToObj(String::valueOf).collect(Collectors.joining(",")) + ")"))
						.trim());
	}
}
