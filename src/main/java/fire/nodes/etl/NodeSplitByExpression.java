/*
 * Splits the incoming dataset by a SQL condition into the rows that match and all remaining rows,
 * and hands both to the next nodes.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.Node;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeSplitByExpression extends Node {

	private static final long serialVersionUID = 1L;
	
	public String conditionExpr = "";

	private static final Logger logger = LoggerFactory.getLogger(NodeSplitByExpression.class);

	public NodeSplitByExpression() {

	}

	public NodeSplitByExpression(int id, String name) {
		super(id, name);
	}

	public NodeSplitByExpression(int id, String name, String conditionExpr) {
		super(id, name);
		this.conditionExpr = conditionExpr;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// Rows where the condition is false or null fall into df2. exceptAll keeps duplicates: for
		// x values 1, 1, 5 and "x > 2", df1 holds 5 and df2 holds both 1s.
		Dataset<Row> df1 = dataFrame.filter(conditionExpr);
		Dataset<Row> df2 = dataFrame.exceptAll(df1);
		// The matching set is passed first and the remainder second.
		passDataFrameToNextNodes(jobContext, df1, df2);
		executeNextNodes(jobContext, dataFrame);
	}
}
