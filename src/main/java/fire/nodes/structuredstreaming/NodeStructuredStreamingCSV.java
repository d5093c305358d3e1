package fire.nodes.structuredstreaming;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.nio.file.Files;

import org.apache.spark.api.java.function.VoidFunction2;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.streaming.Trigger;
import org.apache.spark.sql.types.StructType;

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
		StructType schema = csvSchema(jobContext, separator, false).toSparkSQLStructType();
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			passDataFrameToNextNodesAndExecute(jobContext,
					jobContext.session().read().schema(schema).option("sep", separator).csv(path));
			return;
		}
		// each micro-batch goes to the next nodes; the run ends once the files present are read
		jobContext.session().readStream().schema(schema).option("sep", separator).csv(path).writeStream()
				.trigger(Trigger.AvailableNow())
				.option("checkpointLocation", Files.createTempDirectory("fire-stream").toString())
				.foreachBatch((VoidFunction2<Dataset<Row>, Long>) (batch, batchId) -> passDataFrameToNextNodesAndExecute(
						jobContext, batch))
				.start().awaitTermination();
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		return csvSchema(null, separator, false);
	}
}
