package fire.nodes.sessionize;

import static fire.TestUtil.csv;
import static fire.TestUtil.node;
import static fire.TestUtil.readCsv;
import static fire.TestUtil.run;
import static fire.TestUtil.workflow;
import static org.junit.Assert.assertEquals;

import fire.nodes.etl.NodeCastColumnType;
import fire.nodes.util.NodePrintFirstNRows;
import fire.workflowengine.Workflow;

import org.junit.Test;

public class SessionizeTest {

	@Test
	public void newSessionAfterThirtyMinutes() throws Exception {
		String path = csv("ip,ts\na,2020-01-01 10:00:00\nb,2020-01-01 10:00:00\na,2020-01-01 11:00:00\n"
				+ "a,2020-01-01 10:10:00\n");
		Workflow wf = run(workflow(new String[] { readCsv(1, path, "ip ts", "string string"),
				node(2, NodeCastColumnType.class, "inputCols", new String[] { "ts" }, "outputColType", "TIMESTAMP"),
				node(3, NodeSessionize.class, "ipColumn", "ip", "tsColumn", "ts"), node(4, NodePrintFirstNRows.class) },
				new int[] { 1, 2 }, new int[] { 2, 3 }, new int[] { 3, 4 }));
		assertEquals("[[a,0], [a,1]]", wf.getNode(4).dataFrame.select("ip", "sessionId").sort("sessionId")
				.collectAsList().toString());
	}
}
