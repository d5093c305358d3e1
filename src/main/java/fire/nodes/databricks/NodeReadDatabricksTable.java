/*
 * Reads a Databricks table, or a custom SQL query, into a DataFrame and passes it on to the next
 * nodes. executeDatabricks picks the source: a locally synchronous run fetches db.table over the
 * context's JDBC URL. Any other run issues SQL on the job's Spark session with workflow parameters
 * substituted. The declared output columns, not the data read, define the schema reported to the
 * workflow.
 */
package fire.nodes.databricks;

import fire.context.JobContext;
import fire.hive.HIVEDataHolder;
import fire.nodes.dataset.NodeDataset;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeReadDatabricksTable extends NodeDataset implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(NodeReadDatabricksTable.class);
	private static final long serialVersionUID = 1L;

	public String db = "";
	public String table = "";
	public String query = "";

	public String[] outputColNames = new String[] {};
	public FireSchema.Type[] outputColTypes = new FireSchema.Type[] {};

	public NodeReadDatabricksTable() {
		super();
	}

	public NodeReadDatabricksTable(int id, String name) {
		super(id, name);
	}

	public NodeReadDatabricksTable(int id, String name, String path) {
		super(id, name, path);
	}

	/**
	 * Column names and type names arrive as strings that FireSchema parses; no formats are passed.
	 */
	public NodeReadDatabricksTable(int id, String name, String db, String table, String colNames,
			String colTypeNames) {
		super(id, name);
		FireSchema fireSchema = new FireSchema(colNames, colTypeNames, null, null);
		this.outputColNames = fireSchema.colNames;
		this.outputColTypes = fireSchema.colTypes;
		this.db = db;
		this.table = table;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = executeDatabricks(jobContext);
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	public Dataset<Row> fetchDataFromDatabricksForLocallySynchronousUsingJDBC(JobContext jobContext,
			int numRowsForLocallySynchronous) throws Exception {
		logger.info("------------- fetchDataFromDatabricks");
		String url = jobContext.databricksContext.getJdbcUrl();
		// Always the whole table: query is not used on this path, whatever it holds.
		String sql = "SELECT * FROM " + db + "." + table;
		logger.info("query : " + sql);
		HIVEDataHolder hiveDataHolder = fire.databricks.DatabricksUtil.dataFrame(url, sql, 10, db);
		return hiveDataHolder.toDataFrame(jobContext);
	}

	public Dataset<Row> executeDatabricks(JobContext jobContext) throws Exception {
		jobContext.workflowctx().out(this, "Reading Databricks table");
		// Written back to the field, so a blank db stays "default" for later calls too.
		if (db == null || db.length() == 0) {
			db = "default";
		}
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			logger.info("------------- Running in RUNNING_LOCALLY_SYNCHRONOUS");
			return fetchDataFromDatabricksForLocallySynchronousUsingJDBC(jobContext, 10);
		} else {
			// A query that is non-blank after trimming replaces this default; e.g. db "", table
			// "sales", query "  " gives select * from default.sales.
			String sql = "select * from " + db + "." + table;
			if (query != null) {
				query = query.trim();
				if (query.length() > 0)
					sql = query;
			}
			logger.info("Executing Databricks query : " + sql);
			// Parameters are replaced after the log line, so the log shows the raw text and the
			// workflow output shows the substituted one.
			sql = jobContext.replaceParameters(sql);
			jobContext.workflowctx().out(this, "Executing Databricks query : " + sql);
			return jobContext.session().sql(sql);
		}
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// The input schema is ignored; the result is built only from the declared names and types.
		FireSchema schema = new FireSchema(outputColNames, outputColTypes);
		schema.setColMLTypes();
		return schema;
	}
}
