/*
 * Workflow node that merges an incremental data frame into a full base table read through Spark
 * SQL, keeping for each key the row with the latest modification value. Both inputs are registered
 * as temporary views, createSQL builds one query over them from idCols and modifiedDateCol, and
 * the result is persisted, counted and passed to the next nodes. Both sources must share the same
 * column layout, since the query unions them by position.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.storage.StorageLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeCDCUsingFullTableMerge extends NodeETL {

	private static final Logger logger = LoggerFactory.getLogger(NodeCDCUsingFullTableMerge.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Read with "select * from", so the name must resolve as a table in the job's Spark session.
	 */
	public String baseTable = "baseTable";
	public String[] idCols = { "idCol" };
	public String modifiedDateCol = "modifiedDateCol";

	public NodeCDCUsingFullTableMerge() {
		
	}

	public NodeCDCUsingFullTableMerge(int id, String nm) {
		super(id,nm);
	}
	
	@Override
	public boolean canRunSynchronous() {
		return false;
	}

	public void execute(JobContext jobContext) throws Exception {

		String sparkIncrementalTableName = "spark_incremental_table";

		logger.info("----------Registering incremental table : "
				+ sparkIncrementalTableName);

		// The query from createSQL refers to both data frames only through these view names.
		dataFrame.registerTempTable(sparkIncrementalTableName);

		if (jobContext.debug) {
			jobContext.workflowctx().out(this, "Reading data from " + baseTable);
		}

		String sparkBaseTableName = "spark_base_table";

		Dataset<Row> baseTableSparkDataFrame = jobContext.session().sql(
				"select * from " + baseTable);

		baseTableSparkDataFrame.registerTempTable(sparkBaseTableName);
		
		// Forces the base table to be read before the merge runs; the count itself is discarded.
		baseTableSparkDataFrame.count();

		String sql = createSQL(sparkBaseTableName, sparkIncrementalTableName);

		if (jobContext.debug) {
			jobContext.workflowctx().out(this, "Running SQL : " + sql);
		}

		Dataset<Row> result = jobContext.session().sql(sql);

		// Persisting before the count lets the count compute the result once and leaves it cached
		// for the next nodes.
		result.persist(StorageLevel.MEMORY_AND_DISK());

		long cnt = result.count();

		if (jobContext.debug) {
			jobContext.workflowctx().out(this, "Count of records : " + cnt);
		}

		passDataFrameToNextNodesAndExecute(jobContext, result);

	}

	/**
	 * Joins the key columns with commas for the select and group-by lists; for example, {id,
	 * region} gives "id, region".
	 */
	public String getIdCols() {
		String result = "";
		for (int i = 0; i < idCols.length; i++) {
			if (i > 0)
				result += ", ";
			result += idCols[i];
		}
		return result;
	}

	/**
	 * Matches each key column of the union with the grouped row; for example, {id, region} gives
	 * "t1.id = s.id AND t1.region = s.region".
	 */
	private String getWhereCondition() {
		String result = "";
		for (int i = 0; i < idCols.length; i++) {
			if (i > 0)
				result += " AND ";
			result += "t1." + idCols[i] + " = s." + idCols[i];
		}
		return result;
	}

	/**
	 * Groups the UNION ALL of both tables by key to find each key's largest modifiedDateCol, then
	 * joins the deduplicated UNION back on the key and that value. For example, key 7 with
	 * modified value 5 in the base and 9 in the increment keeps only the increment row, while two
	 * different rows sharing a key and its maximum both survive.
	 */
	private String createSQL(String sparkBaseTableName,
			String sparkIncrementalTableName) {

		// UNION keeps one copy of a record that is in both tables with the same modified date.
		String str = "SELECT t1.* FROM (SELECT * FROM " + sparkBaseTableName
				+ " UNION SELECT * FROM " + sparkIncrementalTableName
				+ ") t1" + " JOIN" + " (SELECT " + getIdCols()
				+ ", max(" + modifiedDateCol + ") max_modified FROM "
				+ "(SELECT * FROM " + sparkBaseTableName
				+ " UNION ALL SELECT * FROM " + sparkIncrementalTableName
				+ ") t2" + " GROUP BY " + getIdCols() + ") s" + " ON "
				+ getWhereCondition() + " AND t1." + modifiedDateCol
				+ " = s.max_modified ";

		return str;

	}

}
