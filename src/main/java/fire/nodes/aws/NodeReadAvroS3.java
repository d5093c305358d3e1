/*
 * Reads an Avro dataset from S3 into a Spark DataFrame and hands it to the next nodes of the
 * workflow. execute first writes this node's S3A keys into the Spark context's shared Hadoop
 * configuration and evicts the cached file system for the path. Only then does it load, so the
 * read resolves the path with these keys. Row output is capped when the job runs locally
 * synchronous.
 */
package fire.nodes.aws;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;
import fire.workflowengine.FireSchema;

import java.io.Serializable;
import java.net.URI;

import org.apache.hadoop.fs.FileSystem;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeReadAvroS3 extends NodeDataset implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(NodeReadAvroS3.class);
	private static final long serialVersionUID = 1L;
	public String awsAccessKeyId = "";
	public String awsSecretAccessKey = "";
	/**
	 * Declared output schema. The string constructor fills it by parsing names, types and formats
	 * through FireSchema; with the constructors that take no schema it stays empty.
	 */
	public String[] outputColNames = new String[0];
	public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
	public String[] outputColFormats = new String[0];

	public NodeReadAvroS3() {
		super();
	}

	public NodeReadAvroS3(int id, String name) {
		super(id, name);
	}

	public NodeReadAvroS3(int id, String name, String path) {
		super(id, name, path);
	}

	public NodeReadAvroS3(int id, String name, String path, String colNames, String colTypeNames,
			String colFormats) {
		super(id, name, path);
		FireSchema fireSchema = new FireSchema(colNames, colTypeNames, colFormats, null);
		this.outputColNames = fireSchema.colNames;
		this.outputColTypes = fireSchema.colTypes;
		this.outputColFormats = fireSchema.colFormats;
	}

	public NodeReadAvroS3(int id, String name, String path, String[] colNames, FireSchema.Type[] colTypes) {
		super(id, name, path);
		this.outputColNames = colNames;
		this.outputColTypes = colTypes;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		jobContext.sc().hadoopConfiguration().set("fs.s3a.access.key", awsAccessKeyId);
		jobContext.sc().hadoopConfiguration().set("fs.s3a.secret.key", awsSecretAccessKey);
		// S3A caches one file system per bucket, made with the keys of its first use: closing it drops it
		// from the cache, so this run's access makes one with these keys.
		FileSystem.get(new URI(path), jobContext.sc().hadoopConfiguration()).close();

		Dataset<Row> df = executeAvroS3(jobContext);
		// Caps preview runs: with numRowsForLocallySynchronous at 100, a million-row file passes
		// at most 100 rows downstream.
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
			df = df.limit(jobContext.numRowsForLocallySynchronous);
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	private Dataset<Row> executeAvroS3(JobContext jobContext) throws Exception {
		jobContext.workflowctx().out(this, "Reading Avro File From AWS S3");
		SQLContext sqlContext = jobContext.sqlctx();

		// The path comes from the NodeDataset constructor. The load must come after execute has
		// set the keys, since it goes through the same configuration.
		Dataset<Row> dataFrame = sqlContext.read().format("com.databricks.spark.avro").load(this.path);

		logger.info("dataframe reading");

		return dataFrame;
	}

}
