package fire.nodes.aws;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.net.URI;

import org.apache.hadoop.fs.FileSystem;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;

/**
 * Reads a CSV file from an S3 path and passes the DataFrame on.
 */
public class NodeReadCSVS3 extends Node implements Serializable {

	private static final long serialVersionUID = 1L;
	public String path;
	public String awsAccessKeyId = "";
	public String awsSecretAccessKey = "";

	public NodeReadCSVS3() {
		super();
	}

	public NodeReadCSVS3(int id, String name) {
		super(id, name);
	}

	public NodeReadCSVS3(int id, String name, String path) {
		super(id, name);
		this.path = path;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// Credentials are set on the shared Hadoop configuration before load() so the s3a read can
		// use them.
		jobContext.sc().hadoopConfiguration().set("fs.s3a.access.key", awsAccessKeyId);
		jobContext.sc().hadoopConfiguration().set("fs.s3a.secret.key", awsSecretAccessKey);
		// S3A caches one file system per bucket, made with the keys of its first use: closing it drops it
		// from the cache, so this run's access makes one with these keys.
		FileSystem.get(new URI(path), jobContext.sc().hadoopConfiguration()).close();
		SQLContext sqlContext = jobContext.sqlctx();
		Dataset<Row> df = sqlContext.read().format("com.databricks.spark.csv").load(path);
		// Locally synchronous runs cap the rows passed on.
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
			df = df.limit(jobContext.numRowsForLocallySynchronous);
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

}
