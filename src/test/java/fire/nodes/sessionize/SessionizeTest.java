/*
 * Checks that sessionizing splits one ip's events into numbered sessions by time gap. A CSV read
 * with declared column types feeds NodeSessionize on ip and ts, whose output feeds a print node.
 * The test asserts the column types held by the sessionize node, the rows reaching the print node,
 * and the schema the workflow reports for the print node's input.
 */
package fire.nodes.sessionize;

import static fire.TestUtil.csv;
import static fire.TestUtil.node;
import static fire.TestUtil.readCsv;
import static fire.TestUtil.run;
import static fire.TestUtil.workflow;
import static org.junit.Assert.assertEquals;

import fire.nodes.util.NodePrintFirstNRows;
import fire.workflowengine.Workflow;

import java.util.Arrays;

import org.junit.Test;

public class SessionizeTest {

	/** The reader gives the declared TIMESTAMP, DATE and BOOLEAN columns their types. */
	@Test
	public void newSessionAfterThirtyMinutes() throws Exception {
		// Ip a has events at 10:00, 11:00 and 10:10, with the 10:10 row listed last; ip b has a
		// single event at 10:00.
		String path = csv("ip,ts,d,ok\na,2020-01-01 10:00:00,2020-01-01,true\nb,2020-01-01 10:00:00,2020-01-01,false\n"
				+ "a,2020-01-01 11:00:00,2020-01-02,true\na,2020-01-01 10:10:00,2020-01-03,true\n");
		// The two int arrays are the edges 1→3 and 3→4, so node 2 does not exist.
		Workflow wf = run(workflow(new String[] { readCsv(1, path, "ip ts d ok", "string timestamp date boolean"),
				node(3, NodeSessionize.class, "ipColumn", "ip", "tsColumn", "ts"), node(4, NodePrintFirstNRows.class) },
				new int[] { 1, 3 }, new int[] { 3, 4 }));
		// The sessionize node's dataFrame keeps all four input columns with the types the reader
		// gave them.
		assertEquals("[(ip,StringType), (ts,TimestampType), (d,DateType), (ok,BooleanType)]",
				Arrays.toString(wf.getNode(3).dataFrame.dtypes()));
		// For a, the 10:00 and 10:10 events are 10 minutes apart and stay in session 0; 11:00 is
		// 50 minutes after 10:10 and opens session 1.
		assertEquals("[[a,0], [a,1]]", wf.getNode(4).dataFrame.select("ip", "sessionId").sort("sessionId")
				.collectAsList().toString());
		// The schema handed to node 4 lists only ip and sessionId, matching the rows selected
		// above.
		assertEquals("[ip, sessionId]", Arrays.toString(wf.getInputSchema(wf, 4).get(0).colNames));
	}
}
