/*
 * Workflow node that keeps only the columns named in outputCols, both in the data frame and in the
 * schema it reports.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.schemautil.SchemaUtil;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.collection.Seq;

public class NodeColumnFilter extends NodeETL {

	private static final long serialVersionUID = 1L;

	public String[] outputCols = new String[0];

	public NodeColumnFilter() {
	}

	public NodeColumnFilter(int id, String nm) {
		super(id, nm);
	}

	public NodeColumnFilter(int id, String nm, String[] outputCols) {
		super(id, nm);
		this.outputCols = outputCols;
	}

	public NodeColumnFilter(int id, String nm, String cols) {
		super(id, nm);
		// Trimmed, then split on single spaces, so "a b" yields two names while a double space
		// leaves an empty name between them.
		this.outputCols = cols.trim().split(" ");
	}

	public void execute(JobContext jobContext) throws Exception {
		// An empty list is rejected rather than selecting no columns.
		if (outputCols.length == 0) {
			throw new Exception("Output Columns Name not specified");
		}
		Seq<Column> seq = SchemaUtil.getColumnsAsSeq(dataFrame, outputCols);
		Dataset<Row> selectColumndf = dataFrame.select(seq);
		passDataFrameToNextNodesAndExecute(jobContext, selectColumndf);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// The schema is narrowed by the same names that execute selects.
		return inputSchema.getSchemaForColumns(outputCols);
	}

}
