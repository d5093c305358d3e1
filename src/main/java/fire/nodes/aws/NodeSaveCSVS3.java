package fire.nodes.aws;

import fire.context.JobContext;
import fire.nodes.save.NodeSaveCSV;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.net.URI;

import org.apache.hadoop.fs.FileSystem;
import org.apache.spark.sql.SaveMode;

/**
 * Writes the incoming DataFrame as CSV to an S3 path, then passes the same DataFrame on unchanged.
 */
public class NodeSaveCSVS3 extends Node implements Serializable {

	private static final long serialVersionUID = 1L;
	public String path;
	public String awsAccessKeyId = "";
	public String awsSecretAccessKey = "";
	public SaveMode saveMode = SaveMode.Overwrite;
	public boolean header = false;
	public String[] partitionColNames = new String[] {};

	public NodeSaveCSVS3() {
		super();
	}

	public NodeSaveCSVS3(int id, String name) {
		super(id, name);
	}

	public NodeSaveCSVS3(int id, String name, String path) {
		super(id, name);
		this.path = path;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// The keys must be in the Hadoop configuration before the save, since the write opens the
		// s3a path.
		jobContext.sc().hadoopConfiguration().set("fs.s3a.access.key", awsAccessKeyId);
		jobContext.sc().hadoopConfiguration().set("fs.s3a.secret.key", awsSecretAccessKey);
		// S3A caches one file system per bucket, made with the keys of its first use: closing it drops it
		// from the cache, so this run's access makes one with these keys.
		FileSystem.get(new URI(path), jobContext.sc().hadoopConfiguration()).close();
		NodeSaveCSV.save(dataFrame, saveMode, this.path, header, partitionColNames);
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

}
