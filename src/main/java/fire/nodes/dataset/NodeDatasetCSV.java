package fire.nodes.dataset;

import fire.context.JobContext;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Reads a CSV file, inferring the column types, and passes it to the next nodes.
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
		Dataset<Row> df = jobContext.session().read().option("header", header).option("sep", separator)
				.option("inferSchema", true).csv(path);
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
			df = df.limit(jobContext.numRowsForLocallySynchronous);
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}
}
