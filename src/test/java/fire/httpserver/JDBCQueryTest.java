/*
 * Creates the table `jdbc_cars` with 30 rows in PostgreSQL before the tests. It then checks
 * `NodeJDBCQueryUsingConnection` in a full workflow run, in a synchronous agent preview, and in
 * the values it offers for `dbtable`. `query` builds the node's JSON with fixed credentials and
 * the given SQL.
 */
package fire.httpserver;

import static fire.TestUtil.node;
import static fire.TestUtil.run;
import static fire.TestUtil.workflow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fire.nodes.dataset.NodeJDBCQueryUsingConnection;
import fire.nodes.util.NodePrintFirstNRows;
import fire.workflowengine.Workflow;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

/**
 * NodeJDBCQueryUsingConnection against PostgreSQL (stubs/start-postgres.sh; URL in -Dpostgres.url): a full run, and
 * a synchronous preview through the agent, which caps the query at 20 rows.
 */
public class JDBCQueryTest {
	/**
	 * The `postgres.url` system property overrides the default local URL.
	 */
	static final String URL = System.getProperty("postgres.url", "jdbc:postgresql://127.0.0.1:5432/fire");

	@BeforeClass
	public static void table() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "fire", "fire")) {
			// Both statements go in one `execute`, and `generate_series` gives ids 1 to 30 with
			// names car1 to car30.
			c.createStatement().execute("DROP TABLE IF EXISTS jdbc_cars; CREATE TABLE jdbc_cars AS "
					+ "SELECT g AS id, 'car' || g AS name FROM generate_series(1, 30) g");
		}
	}

	static String query(int id, String sql) {
		return node(id, NodeJDBCQueryUsingConnection.class, "url", URL, "user", "fire", "password", "fire", "driver",
				"org.postgresql.Driver", "query", sql);
	}

	@Test
	public void fullRunPreviewAndDropdown() throws Exception {
		// The filter "id > 27" keeps ids 28, 29 and 30, and the print node's `dataFrame` holds
		// them after the run.
		Workflow wf = run(workflow(new String[] { query(1, "select id, name from jdbc_cars where id > 27 order by id"),
				node(2, NodePrintFirstNRows.class) }, new int[] { 1, 2 }));
		assertEquals("[[28,car28], [29,car29], [30,car30]]", wf.getNode(2).dataFrame.collectAsList().toString());
		String[] messages = new Gson().fromJson(Agent.post(new ConfigurationService(), "executeWorkflowLocallySynchronous",
				"workflowJson", workflow(new String[] { query(1, "select id from jdbc_cars order by id"),
						node(2, NodePrintFirstNRows.class) }, new int[] { 1, 2 }), "nodeId", "1"), String[].class);
		// Ordered by id and capped at 20 rows, the preview's last row is "20", and "21" never
		// appears.
		String table = JsonParser.parseString(messages[messages.length - 1]).getAsJsonObject().get("content").toString();
		assertTrue(table, table.contains("[\"20\"]]") && !table.contains("\"21\""));
		// These are the two values `getValue1d` is expected to give for the `dbtable` dropdown.
		assertEquals("[sample_07, sample_08]", new NodeJDBCQueryUsingConnection().getValue1d("dbtable").toString());
	}
}
