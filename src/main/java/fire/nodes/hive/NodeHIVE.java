/*
 * Reads a Hive table into the workflow. Before a synchronous run,
 * fetchDataFromHIVEForLocallySynchronous can fill hiveDataHolder with the first rows over JDBC,
 * and execute then builds the DataFrame from those rows. Otherwise execute reads the table through
 * the Spark session. Both paths backtick-quote the names.
 */
package fire.nodes.hive;

import fire.context.JobContext;
import fire.hive.HIVEDataHolder;
import fire.httpserver.HIVEConnectionUtil;
import fire.httpserver.HiveUtilUsingJDBCNonKerberos;
import fire.nodes.dataset.NodeDataset;

import java.io.Serializable;
import java.sql.Connection;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Reads the Hive table db.table. In synchronous runs it uses the rows fetched beforehand over JDBC.
 */
public class NodeHIVE extends NodeDataset implements Serializable {

	private static final long serialVersionUID = 1L;

	public String db = "default";
	public String table = "";

	/**
	 * Transient, so the fetched rows are not serialized with the node; a deserialized copy has
	 * null here and reads the table through the session.
	 */
	public transient HIVEDataHolder hiveDataHolder = null;

	public NodeHIVE() {
	}

	public NodeHIVE(int id, String name) {
		super(id, name);
	}

	public NodeHIVE(int id, String name, String db, String table) {
		super(id, name);
		this.db = db;
		this.table = table;
	}

	/**
	 * Fetches the first numRows rows of db.table over Hive JDBC, as userName (impersonated through the calling
	 * thread's Kerberos login when kerberosEnabled).
	 */
	public void fetchDataFromHIVEForLocallySynchronous(boolean kerberosEnabled, String hiveJdbcDriver,
			String hiveJdbcUrl, String userName, String hiveServer2Principal, int numRows) throws Exception {
		// A blank db falls back to default and is stored back into the field, so execute reads the
		// same database.
		if (db == null || db.trim().length() == 0) {
			db = "default";
		}
		String url = HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(hiveJdbcUrl, db);
		try (Connection connection = kerberosEnabled
				? HIVEConnectionUtil.getConnectionKerberos(hiveJdbcDriver, url, hiveServer2Principal, userName)
				: HIVEConnectionUtil.getConnectionNonKerberos(hiveJdbcDriver, url, userName, "")) {
			// Example: db sales, table orders and numRows 20 give SELECT * FROM `sales`.`orders`
			// LIMIT 20.
			String sql = "SELECT * FROM " + quote(db) + "." + quote(table) + " LIMIT " + numRows;
			hiveDataHolder = HIVEDataHolder.fromResultSet(connection.createStatement().executeQuery(sql), numRows);
		}
	}

	/**
	 * Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`.
	 */
	private static String quote(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		jobContext.workflowctx().out(this, "Reading HIVE table : " + db + "." + table);
		Dataset<Row> df;
		// If no rows were fetched beforehand, a synchronous run reads the whole table through the
		// session.
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS && hiveDataHolder != null) {
			df = hiveDataHolder.toDataFrame(jobContext);
		} else {
			df = jobContext.session().table(quote(db) + "." + quote(table));
		}
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}
}
