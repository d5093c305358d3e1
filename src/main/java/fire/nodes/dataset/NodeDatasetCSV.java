/*
 * Reads the CSV at path with the schema the agent infers from a small sample. execute and
 * getOutputSchema both go through csvSchema, so the columns the UI sees match the columns the next
 * nodes get.
 */
package fire.nodes.dataset;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Reads a CSV file, inferring the column types as the agent does, and passes it to the next nodes.
 */
public class NodeDatasetCSV extends NodeDataset {
	private static final long serialVersionUID = 1L;

	public String separator = ",";
	public boolean header = false;

	public NodeDatasetCSV() {
	}

	public NodeDatasetCSV(int id, String name, String path) {
		super(id, name, path);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// The inferred schema is given to the reader, so Spark does not infer types itself. The
		// sample is read first, then the whole file.
		Dataset<Row> df = jobContext.session().read()
				.schema(csvSchema(jobContext, separator, header).toSparkSQLStructType()).option("header", header)
				.option("sep", separator).csv(path);
		// Synchronous runs keep only numRowsForLocallySynchronous rows, which keeps previews
		// small.
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
			df = df.limit(jobContext.numRowsForLocallySynchronous);
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// No job context is at hand here, so null lets csvSchema create one.
		return csvSchema(null, separator, header);
	}
}
