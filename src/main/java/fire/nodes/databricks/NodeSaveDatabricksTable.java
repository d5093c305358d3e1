/*
 * Writes the incoming DataFrame to a database table through Spark's saveAsTable, then passes the
 * same DataFrame on unchanged. A blank format falls back to parquet and a blank database to
 * default. Rows are appended unless saveMode says otherwise.
 */
package fire.nodes.databricks;

import fire.context.JobContext;
import fire.nodes.save.NodeSave;

import java.io.Serializable;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SaveMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.mutable.ListBuffer;

public class NodeSaveDatabricksTable extends NodeSave implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(NodeSaveDatabricksTable.class);
	private static final long serialVersionUID = 1L;

	public String database;
	public String table;
	public String format;

	public SaveMode saveMode = SaveMode.Append;
	public String partitionBy = "";

	public NodeSaveDatabricksTable() {
		super();
	}

	public NodeSaveDatabricksTable(int id, String name) {
		super(id, name);
	}

	public NodeSaveDatabricksTable(int id, String name, String tableName) {
		super(id, name);
		this.table = tableName;
	}

	@Override
	public boolean canRunSynchronous() {
		return false;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// These defaults are written back to the fields, so they persist for later runs of this
		// node.
		if (this.format == null || this.format.trim().length() == 0)
			this.format = "parquet";

		if (this.database == null || this.database.trim().length() == 0)
			this.database = "default";

		logger.info("Saving to HIVE : database : " + this.database + ": table : " + this.table);

		// partitionBy is a whitespace-separated list: "year  month" yields partition columns year
		// and month, and the data is repartitioned by them before writing.
		if (partitionBy != null && partitionBy.trim().length() > 0) {
			// Scala ListBuffers go straight to repartition and partitionBy, which accept Scala
			// sequences.
			ListBuffer<String> partitionColNames = new ListBuffer<String>();
			ListBuffer<Column> partitionCols = new ListBuffer<Column>();
			for (String s : partitionBy.trim().split("\\s+")) {
				partitionColNames.$plus$eq(s);
				partitionCols.$plus$eq(new Column(s));
			}
			SQLContext sqlContext = jobContext.sqlctx();
			// Hive dynamic partitioning in nonstrict mode lets every partition column take its
			// values from the data rather than from fixed values.
			sqlContext.setConf("hive.exec.dynamic.partition", "true");
			sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict");
			dataFrame.repartition(partitionCols).write().format(format).mode(saveMode).partitionBy(partitionColNames)
					.saveAsTable(this.database + "." + this.table);
		} else
			dataFrame.write().format(format).mode(saveMode).saveAsTable(this.database + "." + this.table);

		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}
}
