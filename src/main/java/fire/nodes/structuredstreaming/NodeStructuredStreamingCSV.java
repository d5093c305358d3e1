package fire.nodes.structuredstreaming;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Reads the CSV files arriving in the folder path as a stream. Synchronous runs read the files present instead.
 */
public class NodeStructuredStreamingCSV extends NodeDataset implements Serializable {

	private static final long serialVersionUID = 1L;

	public String separator = ",";

	public NodeStructuredStreamingCSV() {
	}

	public NodeStructuredStreamingCSV(int id, String name) {
		super(id, name);
	}

	public NodeStructuredStreamingCSV(int id, String name, String path, String separator) {
		super(id, name, path);
		this.separator = separator;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		jobContext.workflowctx().out(this, "Reading CSV stream : " + path);
		// the files present give the schema, which a CSV stream needs
		Dataset<Row> df = jobContext.session().read().option("sep", separator).csv(path);
		if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			df = jobContext.session().readStream().schema(df.schema()).option("sep", separator).csv(path);
		}
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}
}
