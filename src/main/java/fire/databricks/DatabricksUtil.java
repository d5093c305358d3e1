package fire.databricks;

import fire.hive.HIVEDataHolder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabricksUtil {

	private static final Logger logger = LoggerFactory.getLogger(DatabricksUtil.class);

	/**
	 * Runs sql over JDBC (the driver registered for jdbcUrl) in database db and keeps at most maxRows rows.
	 */
	public static HIVEDataHolder dataFrame(String jdbcUrl, String sql, int maxRows, String db) throws Exception {
		logger.info("Running over JDBC : " + sql);
		try (Connection connection = DriverManager.getConnection(jdbcUrl)) {
			Statement statement = connection.createStatement();
			if (db != null && db.length() > 0) {
				statement.execute("USE `" + db.replace("`", "``") + "`");
			}
			statement.setMaxRows(maxRows);
			return HIVEDataHolder.fromResultSet(statement.executeQuery(sql), maxRows);
		}
	}
}
