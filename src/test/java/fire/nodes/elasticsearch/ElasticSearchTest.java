/*
 * Writes three people to a fresh index through the save node. It then runs one read workflow twice
 * against the server from stubs/es-server.py; that workflow filters the index through SQL.
 */
package fire.nodes.elasticsearch;

import static fire.TestUtil.csv;
import static fire.TestUtil.node;
import static fire.TestUtil.readCsv;
import static fire.TestUtil.run;
import static fire.TestUtil.workflow;
import static org.junit.Assert.assertEquals;

import fire.Hosts;
import fire.nodes.util.NodePrintFirstNRows;

import org.junit.Test;

public class ElasticSearchTest {

	@Test
	public void saveThenReadTwiceThroughSql() throws Exception {
		Hosts.ensure(9200, "python3", "stubs/es-server.py", "9200");
		String index = "people" + System.nanoTime();
		run(workflow(new String[] { readCsv(1, csv("name,age\nann,34\nbob,25\ncid,41\n"), "name age", "string int"),
				node(2, NodeSaveElasticSearch.class, "indexName", index, "elasticSearchHost", "127.0.0.1") },
				new int[] { 1, 2 }));
		String read = workflow(new String[] { node(1, NodeReadElasticSearch.class, "indexName", index,
				"elasticSearchHost", "127.0.0.1", "sql", "SELECT name FROM esIndex WHERE age > 30 ORDER BY name"),
				node(2, NodePrintFirstNRows.class) }, new int[] { 1, 2 });
		// age > 30 keeps ann (34) and cid (41) and drops bob (25). The second run must give the
		// same rows from the same JSON.
		for (int i = 0; i < 2; i++)
			assertEquals("[[ann], [cid]]", run(read).getNode(2).dataFrame.collectAsList().toString());
	}
}
