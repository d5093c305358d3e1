/*
 * Runs ETL, utility and doc nodes in workflows built with the TestUtil helpers. Each test is a
 * graph of nodes and edges executed by run, checked through the frames left on its nodes or the
 * messages TestUtil records. A shared people CSV is written once before the tests. people(id)
 * turns it into a reader node that drops the CSV's comment line. The rows, sorted and ids helpers
 * read a node's frame back as strings.
 */
package fire.nodes.etl;

import static fire.TestUtil.csv;
import static fire.TestUtil.node;
import static fire.TestUtil.readCsv;
import static fire.TestUtil.run;
import static fire.TestUtil.workflow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fire.TestUtil;
import fire.nodes.dataset.NodeDatasetCSV;
import fire.nodes.dataset.NodeDatasetStructured;
import fire.nodes.doc.NodeDocLarge;
import fire.nodes.doc.NodeDocMedium;
import fire.nodes.doc.NodeDocSmall;
import fire.nodes.doc.NodeStickyNote;
import fire.nodes.save.NodeSaveCSV;
import fire.nodes.util.NodePrintFirstNRows;
import fire.nodes.util.NodeSpecifyParameters;
import fire.workflowengine.Workflow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each ETL, util and doc node in a workflow given as the UI's JSON.
 */
public class EtlWorkflowTest {
	/**
	 * Set once by data() and used by every reader node that people(id) builds.
	 */
	static String people;
	/**
	 * Column names and types for readCsv, space-separated and in the same order as the CSV header.
	 */
	static final String COLS = "id name age city email";
	static final String TYPES = "integer string integer string string";

	@BeforeClass
	public static void data() throws Exception {
		// Row 1 has spaces around Ann for the trim test, and row 2 has an email without @ for the
		// validation test. The #skip line is dropped by the field that people(id) adds.
		people = csv("id,name,age,city,email\n1, Ann ,34,Paris,ann@x.org\n#skip\n2,Bob,25,Rome,bob-at.x\n"
				+ "3,Cy,41,Oslo,cy@y.com\n");
	}

	static String people(int id) {
		String json = readCsv(id, people, COLS, TYPES);
		// Puts a filterLinesContaining field with value # at the front of the reader's fields. The
		// #skip line is dropped, so three rows reach every test; node 13 in splitValidateAndAssert
		// counts 3.
		return json.replace("\"fields\":[", "\"fields\":[{\"name\":\"filterLinesContaining\",\"value\":\"#\",\"widget\":\"textfield\"},");
	}

	static List<Row> rows(Workflow wf, int id) {
		return wf.getNode(id).dataFrame.collectAsList();
	}

	static String sorted(Workflow wf, int id) {
		return wf.getNode(id).dataFrame.sort("id").collectAsList().toString();
	}

	/**
	 * Gives the id column sorted as a string, e.g. [1, 3].
	 */
	static String ids(Workflow wf, int id) {
		return wf.getNode(id).dataFrame.sort("id").select("id").as(Encoders.INT()).collectAsList().toString();
	}

	@Test
	public void filterChainWithParameterAndDocNodes() throws Exception {
		Workflow wf = run(workflow(new String[] { people(1),
				node(2, NodeColumnFilter.class, "outputCols", new String[] { "id", "age" }),
				node(3, NodeRowFilter.class, "conditionExpr", "age > $minAge"),
				node(4, NodeCoalesce.class, "numPartitions", 1), node(5, NodeSubWorkflow.class),
				node(6, NodeDocSmall.class, "comment", "s"), node(7, NodeDocMedium.class, "comment", "m"),
				node(8, NodeDocLarge.class, "comment", "l"), node(9, NodePrintFirstNRows.class, "n", 5),
				node(10, NodeSpecifyParameters.class, "names", new String[] { "minAge" }, "values",
						new String[] { "30" }),
				node(11, NodeStickyNote.class, "comment", "not run"), node(12, NodePrintFirstNRows.class) },
				new int[] { 1, 2 }, new int[] { 2, 3 }, new int[] { 3, 4 }, new int[] { 4, 5 }, new int[] { 5, 6 },
				new int[] { 6, 7 }, new int[] { 7, 8 }, new int[] { 8, 9 }, new int[] { 11, 12 }));
		// $minAge comes from node 10, which has no edges. 30 drops Bob (25) and keeps Ann (34) and
		// Cy (41). The doc and subworkflow nodes hand on the id and age columns unchanged.
		assertEquals("[[1,34], [3,41]]", rows(wf, 9).toString());
		// Node 4 coalesced to one partition, and node 5 still shows it.
		assertEquals(1, wf.getNode(5).dataFrame.rdd().getNumPartitions());
		assertTrue(TestUtil.messages.toString().contains("\"type\":\"table\""));
		// The sticky note gives its successor no frame.
		assertNull(wf.getNode(12).dataFrame);
	}

	@Test
	public void sqlNodesRunTwice() throws Exception {
		String json = workflow(new String[] { people(1),
				node(2, NodeSQL.class, "tempTable", "people", "sql", "select id, age * 2 as a2 from people"),
				node(3, NodeSQLExpression.class, "outputCols", new String[] { "a2", "big", "big" }, "expressions",
						new String[] { "a2 + 1", "a2 > 60", "NOT big" }),
				node(4, NodeCaseWhen.class, "whenConditions", new String[] { "a2 > 80" }, "values",
						new String[] { "'old'" }, "finallyElse", "'young'", "outputCol", "grp"),
				node(5, NodeRegisterTempTable.class, "tempTable", "grouped"),
				node(6, NodeSQLLibrary.class, "code", "select grp, count(*) c from grouped group by grp order by grp"),
				node(7, NodePrintFirstNRows.class) },
				new int[] { 1, 2 }, new int[] { 2, 3 }, new int[] { 3, 4 }, new int[] { 4, 5 }, new int[] { 5, 6 },
				new int[] { 6, 7 });
		// The same JSON runs twice and must give the same rows each time, with the temp tables
		// people and grouped registered again.
		for (int i = 0; i < 2; i++) {
			Workflow wf = run(json);
			// Ages 34, 25, 41 double to 68, 50, 82. The expressions run in order: a2 becomes 69,
			// 51, 83, and big is a2 > 60, then replaced by NOT big (69 gives true, then false).
			// The case gives old only for 83 > 80.
			assertEquals("[[1,69,false,young], [2,51,true,young], [3,83,false,old]]", sorted(wf, 5));
			// Node 6 counts node 5's groups: one old and two young.
			assertEquals("[[old,1], [young,2]]", rows(wf, 7).toString());
		}
	}

	@Test
	public void stringNodesAddAndCastColumns() throws Exception {
		Workflow wf = run(workflow(new String[] { people(1),
				node(2, NodeStringFunctions.class, "inputCols", new String[] { "name" }, "stringFunction", "trim"),
				node(3, NodeStringFunctionsMultiple.class, "inputCols", new String[] { "name", "city", "name" }, "functions_2",
						new String[] { "upper", "lower", "trim" }, "replaceExistingCols",
						new String[] { "true", "false", "true" }),
				node(4, NodeRemoveUnwantedCharacters.class, "inputCols", new String[] { "email" }, "removeSigns", true),
				node(5, NodeAddColumns.class, "addConstantStringCol1", true, "constantStringColName1", "src",
						"constantStringColValue1", "x", "addConstantIntCol1", true, "constantIntColName1", "n",
						"constantIntColValue1", "7", "addConstantStringCol2", true, "constantStringColName2", "src2",
						"constantStringColValue2", "y", "addConstantIntCol2", true, "constantIntColName2", "n2",
						"constantIntColValue2", "8", "addCurrentDateCol", true, "currentDateColName", "d"),
				node(6, NodeCastColumnType.class, "inputCols", new String[] { "age" }, "outputColType", "DOUBLE"),
				node(7, NodePrintFirstNRows.class),
				node(8, NodeStringFunctionsMultiple.class, "inputCols", new String[] { "city" }, "functions_2",
						new String[] { "upper" }),
				node(9, NodePrintFirstNRows.class) },
				new int[] { 1, 2 }, new int[] { 2, 3 }, new int[] { 3, 4 }, new int[] { 4, 5 }, new int[] { 5, 6 },
				new int[] { 6, 7 }, new int[] { 7, 8 }, new int[] { 8, 9 }));
		// The first row is Ann's, the first data line, carrying every column the chain added.
		Row row = rows(wf, 9).get(0);
		String values = "";
		for (String col : new String[] { "name", "city", "city_lower", "email", "src", "n", "src2", "n2", "age",
				"city_upper" })
			values += row.getAs(col) + " ";
		// ' Ann ' is trimmed, then upper-cased to ANN. lower does not replace, so city_lower is
		// added. The email loses @ and the dot, and the constants come from node 5. age is cast to
		// 34.0. Node 8 is given no replaceExistingCols, so it adds city_upper beside city.
		assertEquals("ANN Paris paris annxorg x 7 y 8 34.0 PARIS ", values);
		// d holds today's date as a java.sql.Date.
		assertEquals(java.sql.Date.valueOf(java.time.LocalDate.now()), row.getAs("d"));
	}

	@Test
	public void splitValidateAndAssert() throws Exception {
		// Unused validation slots get one empty string per input column: two for age and email,
		// one for n further down.
		String[] rest = { "", "" };
		String[] one = { "" };
		Workflow wf = run(workflow(new String[] { people(1),
				node(2, NodeSplitByExpression.class, "conditionExpr", "age > 30"), node(3, NodePrintFirstNRows.class),
				node(4, NodePrintFirstNRows.class),
				node(5, NodeSplitByMultipleExpressions.class, "conditionExpr1", "city = 'Rome'", "conditionExpr2",
						"id < 3"),
				node(6, NodePrintFirstNRows.class), node(7, NodePrintFirstNRows.class),
				node(8, NodeValidationMultiple.class, "inputCols", new String[] { "age", "email" }, "functions1",
						new String[] { "VALUE_GREATER_THAN", "IS_VALID_EMAIL_ADDRESS" }, "values1",
						new String[] { "30", "" }, "conditions1", rest, "functions2", rest, "values2", rest,
						"conditions2", rest, "functions3", rest, "values3", rest),
				node(9, NodePrintFirstNRows.class), node(10, NodePrintFirstNRows.class),
				node(11, NodeSpecifyParameters.class, "names", new String[] { "count" }, "values", new String[] { "40" }),
				node(12, NodeAssert.class, "expression", "count > 30"), node(13, NodePrintFirstNRows.class),
				node(14, NodePrintFirstNRows.class),
				node(15, NodeDatasetStructured.class, "path", csv("{\"n\":1}\n{\"n\":1}\n{\"n\":5}\n"), "datasetType",
						"JSON"),
				node(16, NodeSplitByExpression.class, "conditionExpr", "n > 2"), node(17, NodePrintFirstNRows.class),
				node(18, NodePrintFirstNRows.class),
				node(19, NodeValidationMultiple.class, "inputCols", new String[] { "n" }, "functions1",
						new String[] { "VALUE_GREATER_THAN" }, "values1", new String[] { "2" }, "conditions1", one,
						"functions2", one, "values2", one, "conditions2", one, "functions3", one, "values3", one),
				node(20, NodePrintFirstNRows.class), node(21, NodePrintFirstNRows.class) },
				new int[] { 1, 2 }, new int[] { 2, 3 }, new int[] { 2, 4 }, new int[] { 1, 5 }, new int[] { 5, 6 },
				new int[] { 5, 7 }, new int[] { 1, 8 }, new int[] { 8, 9 }, new int[] { 8, 10 }, new int[] { 1, 12 },
				new int[] { 12, 13 }, new int[] { 12, 14 }, new int[] { 15, 16 }, new int[] { 16, 17 },
				new int[] { 16, 18 }, new int[] { 15, 19 }, new int[] { 19, 20 }, new int[] { 19, 21 }));
		// age > 30 sends Ann and Cy to node 3 and Bob to node 4.
		assertEquals(2, wf.getNode(3).dataFrame.count());
		assertEquals(1, wf.getNode(4).dataFrame.count());
		assertEquals(1, wf.getNode(6).dataFrame.count());
		assertEquals(2, wf.getNode(7).dataFrame.count());
		// Ann and Cy pass both age > 30 and the email check. Bob fails both: he is 25, and
		// bob-at.x has no @.
		assertEquals("[1, 3]", ids(wf, 9));
		assertEquals("[2]", ids(wf, 10));
		// The validation node also posts a dataValidation message.
		assertTrue(TestUtil.messages.toString().contains("\"type\":\"dataValidation\""));
		// The assert node hands all three rows to node 13 and leaves node 14 without a frame.
		assertEquals(3, wf.getNode(13).dataFrame.count());
		assertNull(wf.getNode(14).dataFrame);
		// The JSON rows have n = 1, 1, 5. Under n > 2 the two rows with n = 1 go to node 18, and
		// both are kept though they are equal.
		assertEquals(2, wf.getNode(18).dataFrame.count());
		// Validation with n > 2 passes one row to node 20 and the other two to node 21.
		assertEquals(1, wf.getNode(20).dataFrame.count());
		assertEquals(2, wf.getNode(21).dataFrame.count());
	}

	@Test
	public void unixTimeSampleAndSave() throws Exception {
		// A fresh directory under the temp dir for each run: node 4 writes it and node 5 reads it.
		String out = new File(System.getProperty("java.io.tmpdir"), "fire-save-" + System.nanoTime()).getPath();
		Workflow wf = run(workflow(new String[] {
				readCsv(1, csv("id,d\n1,1/2/2020\n"), "id d", "integer string"),
				node(2, NodeStringToUnixTime.class, "inputColName", "d", "inputColFormat", "dd/MM/yyyy",
						"outputColName", "u"),
				node(3, NodeSample.class, "fraction", 1.0, "seed", 7),
				node(4, NodeSaveCSV.class, "path", out, "header", true),
				node(5, NodeDatasetCSV.class, "path", out, "header", true), node(6, NodePrintFirstNRows.class) },
				new int[] { 1, 2 }, new int[] { 2, 3 }, new int[] { 3, 4 }, new int[] { 5, 6 }));
		// Parsed with the same pattern in the JVM's default zone, then divided by 1000, since u is
		// checked in seconds.
		long expected = new SimpleDateFormat("dd/MM/yyyy").parse("1/2/2020").getTime() / 1000;
		assertEquals(expected, (long) rows(wf, 4).get(0).getAs("u"));
		// u read back from the CSV may have any numeric type, so it is compared through Number.
		assertEquals(expected, ((Number) rows(wf, 6).get(0).getAs("u")).longValue());
	}

	@Test
	public void changeDataCaptureMerge() throws Exception {
		String cols = "id mod v";
		String types = "integer integer string";
		// The base rows (1,1,a) and (2,1,b) are registered as cdc_base. Node 3's rows are merged
		// into them by id, with id 1 arriving with mod 2 and value A.
		Workflow wf = run(workflow(new String[] { readCsv(1, csv("id,mod,v\n1,1,a\n2,1,b\n"), cols, types),
				node(2, NodeRegisterTempTable.class, "tempTable", "cdc_base"),
				readCsv(3, csv("id,mod,v\n1,2,A\n2,1,b\n3,1,c\n"), cols, types),
				node(4, NodeCDCUsingFullTableMerge.class, "baseTable", "cdc_base", "idCols", new String[] { "id" },
						"modifiedDateCol", "mod"),
				node(5, NodePrintFirstNRows.class) },
				new int[] { 1, 2 }, new int[] { 3, 4 }, new int[] { 4, 5 }));
		// id 1 takes the mod-2 row (A over a), id 2 appears once though it is in both inputs, and
		// id 3 is added.
		assertEquals("[[1,2,A], [2,1,b], [3,1,c]]", sorted(wf, 5));
	}

	/**
	 * Scala code with and without a function passed to Spark, and the default code, which registers no outDF; a
	 * command printing more than a pipe holds, and one writing as much to stderr.
	 */
	@Test(timeout = 300000)
	public void scalaSparkRShellAndJson() throws Exception {
		// Node 5's ids [1, 3] show node 2's filter age > 30, and show that the SparkR and shell
		// nodes hand the frame on.
		Workflow wf = run(workflow(new String[] { people(1),
				node(2, NodeScala.class, "code", "inDF.filter(\"age > 30\").createOrReplaceTempView(\"outDF\")"),
				node(3, NodeSparkR.class), node(4, NodeShellCommand.class, "shellCommand",
						"seq 1 40000;awk BEGIN{while(i<20000)print(\"e\"i++)>\"/dev/stderr\"}"),
				node(5, NodePrintFirstNRows.class),
				node(6, NodeDatasetStructured.class, "path", "data/people.json", "datasetType", "JSON"),
				node(7, NodePrintFirstNRows.class),
				node(8, NodeScala.class, "code", "inDF.filter(r => r.getInt(0) > 1).createOrReplaceTempView(\"outDF\")"),
				node(9, NodePrintFirstNRows.class), node(10, NodeScala.class), node(11, NodePrintFirstNRows.class) },
				new int[] { 1, 2 }, new int[] { 2, 3 }, new int[] { 3, 4 }, new int[] { 4, 5 }, new int[] { 6, 7 },
				new int[] { 5, 8 }, new int[] { 8, 9 }, new int[] { 7, 10 }, new int[] { 10, 11 }));
		assertEquals("[1, 3]", ids(wf, 5));
		// The lambda keeps rows whose first column, id, is above 1: of 1 and 3, only 3.
		assertEquals("[3]", ids(wf, 9));
		// The backslashes match the JSON-escaped newlines around the last stdout line, 40000, and
		// the last stderr line, e19999. Both streams were read to their end.
		assertTrue(TestUtil.messages.toString().contains("\\n40000\\n"));
		assertTrue(TestUtil.messages.toString().contains("\\ne19999\\n"));
		assertTrue(wf.getNode(7).dataFrame.count() > 0);
		// Node 10 runs the default code and registers no outDF, yet node 11 still gets a three-row
		// frame.
		assertEquals(3, wf.getNode(11).dataFrame.count());
	}
}
