/*
 * Workflow node that adds one column computed by a SQL CASE expression built from parallel arrays
 * of conditions and result values, with an optional final else. execute registers the input as a
 * temporary view and runs the generated select. getOutputSchema guesses the new column's type from
 * the text of the values.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeCaseWhen extends NodeETL implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * whenConditions[i] pairs with values[i], so values must be at least as long; both are
	 * inserted into the SQL as written, so string values need their own quotes.
	 */
	public String[] whenConditions = new String[0];
	public String[] values = new String[0];
	public String outputCol = "";
	public String finallyElse = "";
	
	
	public NodeCaseWhen(){}
	public NodeCaseWhen(int id, String name) {
		super(id, name);
	}

	public void execute(JobContext jobContext) throws Exception {
		if (outputCol.length() == 0) {
			throw new Exception("Output Column Name not specified");
		}
		String tempTable = "fire_temp_table_case_when";

		dataFrame.registerTempTable(tempTable);

		boolean addElse = false;
		int numEnds = 0;
		String sql = "select *, ";

		// Each later pair is nested in the previous one's else. For example, pairs (a>1, 10) and
		// (a>2, 20) with a final else of 0 give "case when a>1 then 10 else case when a>2 then 20
		// ELSE 0 END END".
		for (int i = 0; i < whenConditions.length; i++) {
			String whenCondition = whenConditions[i].trim();
			String value = values[i].trim();

			// A pair with a blank condition or a blank value is dropped.
			if (whenCondition.length() == 0 || value.length() == 0)
				continue;

			if (addElse)
				sql += " else ";

			sql += " case when ";
			sql += " " + whenCondition + " then " + value + " ";

			addElse = true;
			numEnds++;
		}
		// Without a final else, rows that match no condition get null.
		if (finallyElse.trim().length() > 0) {
			sql += " ELSE " + finallyElse.trim() + " ";
		}
		// One END closes each case that was opened.
		for (int i = 0; i < numEnds; i++) {
			sql += " END ";
		}
		sql += " as " + outputCol.trim() + " from " + tempTable;
		Dataset<Row> result = jobContext.session().sql(sql);
		passDataFrameToNextNodesAndExecute(jobContext, result);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		FireSchema.Type typ = FireSchema.Type.INTEGER;
		// Any quote makes the type STRING for good, while a dot only upgrades INTEGER to DECIMAL.
		// For example, values 1 and 2.5 give DECIMAL, and adding 'x' gives STRING. Values of pairs
		// that execute skips still count here.
		for (int i = 0; i < values.length; i++) {
			if (values[i].contains("\"") || values[i].contains("'")) {
				typ = FireSchema.Type.STRING;
			} else if (values[i].contains(".") && typ == FireSchema.Type.INTEGER) {
				typ = FireSchema.Type.DECIMAL;
			}
		}
		if (finallyElse.contains("\"") || finallyElse.contains("'")) {
			typ = FireSchema.Type.STRING;
		} else if (finallyElse.contains(".") && typ == FireSchema.Type.INTEGER) {
			typ = FireSchema.Type.DECIMAL;
		}

		inputSchema.addColumn(outputCol.trim(), typ, FireSchema.MLType.NUMERIC);
		return inputSchema;
	}


}
