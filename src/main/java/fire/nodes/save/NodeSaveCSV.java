/*
 * Writes its input DataFrame as CSV files under path, using the chosen save mode, header and
 * partition columns. It then passes the same DataFrame on to the next nodes.
 */
package fire.nodes.save;

import fire.context.JobContext;

import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;

/**
 * Writes the incoming DataFrame as CSV to a path, then passes it on unchanged.
 */
public class NodeSaveCSV extends NodeSave {
	private static final long serialVersionUID = 1L;

	public String path;
	/**
	 * The default is Overwrite, so existing data at path is replaced.
	 */
	public SaveMode saveMode = SaveMode.Overwrite;
	public boolean header = false;
	public String[] partitionColNames = new String[] {};

	public NodeSaveCSV() {
	}

	public NodeSaveCSV(int id, String name, String path) {
		super(id, name);
		this.path = path;
	}

	@Override
	public boolean canRunSynchronous() {
		// Returning false tells the engine that this node cannot take part in a synchronous run.
		return false;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// Saving comes first, so the next nodes run only after the write. A failed write throws
		// and they do not run.
		save(dataFrame, saveMode, path, header, partitionColNames);
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

	/**
	 * Partitions by the given columns when there are any.
	 */
	public static void save(Dataset<Row> df, SaveMode saveMode, String path, boolean header,
			String[] partitionColNames) {
		DataFrameWriter<Row> writer = df.write().mode(saveMode).option("header", header);
		// A null or empty array writes unpartitioned output. With columns, each distinct value
		// gets its own col=value directory.
		if (partitionColNames != null && partitionColNames.length > 0)
			writer = writer.partitionBy(partitionColNames);
		writer.csv(path);
	}
}
