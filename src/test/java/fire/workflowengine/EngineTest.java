/*
 * Tests EngineTest's engine rules by parsing a workflow's UI JSON and executing it with a
 * JobContext built for the case. TestUtil.RecordingContext collects each message the run sends
 * into TestUtil.messages. The tests clear that list first, because their assertions count it or
 * read its first entry. Subclasses of the context capture the output schema or answer "stop" to a
 * message. Other tests cover parameter substitution and a DataFrameSerialized round trip with
 * nulls.
 */
package fire.workflowengine;

import static fire.TestUtil.csv;
import static fire.TestUtil.node;
import static fire.TestUtil.readCsv;
import static fire.TestUtil.workflow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fire.TestUtil;
import fire.context.ContextSingletonHelper;
import fire.context.JobContext;
import fire.nodes.etl.NodeColumnFilter;
import fire.nodes.etl.NodeRowFilter;
import fire.nodes.save.NodeSaveCSV;
import fire.nodes.util.NodePrintFirstNRows;
import fire.schema.DataFrameSerialized;
import fire.workflowui.WorkflowSerializer;

import java.io.File;

import org.junit.Test;

/**
 * The engine's rules for synchronous runs, the cache, stopping and reading nodes.
 */
public class EngineTest {
	/**
	 * Set by the anonymous context's setOutputSchema so the test can read what the engine
	 * reported.
	 */
	FireSchema schema;

	/**
	 * Makes a synchronous local context that runs the workflow only up to tillNodeId.
	 */
	JobContext sync(int tillNodeId, WorkflowContext ctx) {
		JobContext jc = ContextSingletonHelper.createJobContext(false, "", "", JobContext.RUNNING_LOCALLY_SYNCHRONOUS,
				"", ctx, "test");
		jc.executeTillNodeId = tillNodeId;
		jc.userName = "u";
		return jc;
	}

	Workflow parse(String json) throws Exception {
		return WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(json, "");
	}

	@Test
	public void synchronousRunPreviewsTheNodeThenUsesTheCache() throws Exception {
		File data = new File(csv("a,b\n1,x\n2,y\n"));
		String json = workflow(new String[] { readCsv(1, data.getPath(), "a b", "integer string"),
				node(2, NodeColumnFilter.class, "outputCols", new String[] { "b" }),
				node(3, NodePrintFirstNRows.class, "n", "") }, new int[] { 1, 2 }, new int[] { 2, 3 });
		Workflow wf = parse(json);
		// An empty "n" falls back to 5 rows.
		assertEquals(5, ((NodePrintFirstNRows) wf.getNode(3)).n);
		TestUtil.messages.clear();
		// Executing till node 2 sends one message, node 2's preview of column b, type StringType
		// and rows x and y; node 3 never runs, so its dataFrame stays null.
		wf.execute(sync(2, new TestUtil.RecordingContext()));
		assertEquals(1, TestUtil.messages.size());
		assertTrue(TestUtil.messages.get(0).contains("[[\"b\"],[\"StringType\"],[\"x\"],[\"y\"]]"));
		assertNull(wf.getNode(3).dataFrame);

		// With the CSV deleted, a fresh parse still previews y, so node 2's result must come from
		// the cache and not from rereading the file.
		data.delete();
		TestUtil.messages.clear();
		parse(json).execute(sync(2, new TestUtil.RecordingContext()));
		assertTrue(TestUtil.messages.get(0).contains("[\"y\"]"));

		JobContext jc = sync(2, new TestUtil.RecordingContext() {
			@Override
			public void setOutputSchema(FireSchema s) {
				schema = s;
			}
		});
		// With this flag set, the run reports node 2's output schema through setOutputSchema
		// instead.
		jc.gettingOutputSchmemaOfNode = true;
		parse(json).execute(jc);
		assertEquals("[b]", java.util.Arrays.toString(schema.colNames));
	}

	/** Parameters whose names share a start, a value with a backslash, and an empty raw-JSON field. */
	@Test
	public void parametersAndAnEmptyRawField() throws Exception {
		// Parameter names share the start "min"; "$minId" must become 9 rather than 1 followed by
		// "Id". The doubled escapes leave the JSON value a\\d, which decodes to a\d.
		String json = workflow(new String[] { node(1, NodeRowFilter.class, "conditionExpr", "a > $min and a < $minId and b = '$re'"),
				node(2, NodePrintFirstNRows.class, "n", 7) }, new int[] { 1, 2 }).replace("\"value\":\"7\"", "\"value\":\"\"")
				.replace("{\"name\":\"test\"", "{\"parameters\":\"min=1 minId=9 re=a\\\\d\",\"name\":\"test\"");
		Workflow wf = parse(json);
		assertEquals("a > 1 and a < 9 and b = 'a\\d'", ((NodeRowFilter) wf.getNode(1)).conditionExpr);
		// The "7" for n is replaced with an empty string, which falls back to the default of 5.
		assertEquals(5, ((NodePrintFirstNRows) wf.getNode(2)).n);
	}

	@Test
	public void dataFrameWithNullsSurvivesSerialization() throws Exception {
		JobContext jc = TestUtil.jobContext();
		DataFrameSerialized saved = new DataFrameSerialized();
		// Nulls appear in both an integer and a string column, so the round trip through JSON is
		// checked for both types.
		saved.saveDataframe(jc.session().sql("SELECT 1 AS id, CAST(NULL AS STRING) AS name UNION ALL SELECT NULL, 'bob'"));
		assertEquals("[[1,null], [null,bob]]",
				DataFrameSerialized.fromJSON(saved.toJSON()).toDataframe(jc).collectAsList().toString());
	}

	@Test
	public void nodeThatCannotRunSynchronouslyHandsItsInputOn() throws Exception {
		// Only the temp file's path is kept; the file is deleted so the assertion can tell whether
		// the save node created it.
		File out = new File(csv(""));
		out.delete();
		String json = workflow(new String[] { readCsv(1, csv("a\n7\n"), "a", "integer"),
				node(2, NodeSaveCSV.class, "path", out.getPath()), node(3, NodePrintFirstNRows.class) },
				new int[] { 1, 2 }, new int[] { 2, 3 });
		TestUtil.messages.clear();
		// In a synchronous run the save node writes nothing but passes its input on, so node 3's
		// preview still shows 7.
		parse(json).execute(sync(3, new TestUtil.RecordingContext()));
		assertFalse(out.exists());
		assertTrue(TestUtil.messages.get(0).contains("[\"7\"]"));
	}

	@Test
	public void stopReplyStopsTheRunBeforeTheNextNode() throws Exception {
		String json = workflow(new String[] { readCsv(1, csv("a\n7\n"), "a", "integer"),
				node(2, NodePrintFirstNRows.class), node(3, NodePrintFirstNRows.class) }, new int[] { 1, 2 },
				new int[] { 2, 3 });
		TestUtil.messages.clear();
		// An ordinary local run, not synchronous, so every node would run unless stopped.
		JobContext jc = ContextSingletonHelper.createJobContext(false, "", "", JobContext.RUNNING_LOCALLY, "",
				new TestUtil.RecordingContext() {
					@Override
					public String sendMessage(String message) {
						// Every message is answered with "stop"; the engine checks that answer
						// before the next node, so only the first node's message is recorded.
						messageFromUI = "stop";
						return super.sendMessage(message);
					}
				}, "test");
		parse(json).execute(jc);
		assertEquals(1, TestUtil.messages.size());
		assertTrue(jc.stopExecution);
	}
}
