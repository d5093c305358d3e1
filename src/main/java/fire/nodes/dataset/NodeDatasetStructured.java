package fire.nodes.dataset;

import fire.context.JobContext;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import org.apache.spark.api.java.function.FilterFunction;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;

/**
 * Reads a dataset of the UI (CSV with its schema, header and separator; JSON, Parquet or Avro
 * with their own schema) and passes it to the next nodes.
 */
public class NodeDatasetStructured extends NodeDataset {
	private static final long serialVersionUID = 1L;

	// uuid of the dataset in the workflow's dataSetDetails
	public String dataset = "";
	public FireSchema schema = new FireSchema();
	public String separator = ",";
	public boolean header = false;
	public String readOptions = "";
	// CSV lines containing this text are skipped
	public String filterLinesContaining = "";
	public DatasetType datasetType = DatasetType.CSV;

	public NodeDatasetStructured() {
	}

	public NodeDatasetStructured(int id, String name) {
		super(id, name);
	}

	public NodeDatasetStructured(int id, String name, String path, DatasetType datasetType, String separator,
			String colNames, String colTypes, String colMLTypes) {
		super(id, name, path);
		this.datasetType = datasetType;
		this.separator = separator;
		this.schema = new FireSchema(colNames, colTypes, null, colMLTypes);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		DataFrameReader reader = jobContext.session().read();
		Dataset<Row> df;
		if (datasetType == DatasetType.CSV) {
			// each column of its declared type
			StructType struct = new StructType();
			for (int i = 0; i < schema.colNames.length; i++)
				struct = struct.add(schema.colNames[i], FireSchema.getSparkSQLType(schema.colTypes[i]));
			reader = reader.schema(struct).option("header", header).option("sep", separator);
			String skip = filterLinesContaining;
			if (skip != null && skip.length() > 0)
				df = reader.csv(jobContext.session().read().textFile(path)
						.filter((FilterFunction<String>) line -> !line.contains(skip)));
			else
				df = reader.csv(path);
		} else {
			df = reader.format(datasetType.name().toLowerCase()).load(path);
		}
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
			df = df.limit(jobContext.numRowsForLocallySynchronous);
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		return schema;
	}
}
