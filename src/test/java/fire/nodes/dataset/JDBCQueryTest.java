package fire.nodes.dataset;

import static fire.TestUtil.node;
import static fire.TestUtil.run;
import static fire.TestUtil.workflow;
import static org.junit.Assert.assertEquals;

import fire.nodes.util.NodePrintFirstNRows;
import fire.workflowengine.Workflow;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NodeJDBCQueryUsingConnection against PostgreSQL (stubs/start-postgres.sh; URL in -Dpostgres.url).
 */
public class JDBCQueryTest {
	static final String URL = System.getProperty("postgres.url", "jdbc:postgresql://127.0.0.1:5432/fire");

	@BeforeClass
	public static void table() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "fire", "fire")) {
			c.createStatement().execute("DROP TABLE IF EXISTS jdbc_cars; CREATE TABLE jdbc_cars AS "
					+ "SELECT g AS id, 'car' || g AS name FROM generate_series(1, 30) g");
		}
	}

	static String query(int id, String sql) {
		return node(id, NodeJDBCQueryUsingConnection.class, "url", URL, "user", "fire", "password", "fire", "driver",
				"org.postgresql.Driver", "query", sql);
	}

	@Test
	public void queryFullRunAndDropdown() throws Exception {
		Workflow wf = run(workflow(new String[] { query(1, "select id, name from jdbc_cars where id > 27 order by id"),
				node(2, NodePrintFirstNRows.class) }, new int[] { 1, 2 }));
		assertEquals("[[28,car28], [29,car29], [30,car30]]", wf.getNode(2).dataFrame.collectAsList().toString());
		assertEquals("[sample_07, sample_08]", new NodeJDBCQueryUsingConnection().getValue1d("dbtable").toString());
	}
}
