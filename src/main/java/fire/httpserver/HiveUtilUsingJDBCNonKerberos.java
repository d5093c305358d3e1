/*
 * Lists Hive databases and tables, reads table columns, schemas and sample rows, and runs any
 * statement over plain JDBC without Kerberos. Each call opens its own connection through
 * HIVEConnectionUtil with an empty password. Each method that opens a connection for a named
 * database first rewrites the JDBC URL with addDBtoJDBCURL, so the connection lands in that
 * database, falling back to "default" when none is given. Every connection is closed in a finally
 * block, and a failure while closing is only logged, so it cannot replace the method's result or
 * its original exception. Nothing is shared between calls except the logger.
 */
package fire.httpserver;

import fire.workflowengine.FireSchema;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveUtilUsingJDBCNonKerberos {
	
		

		private static final Logger logger = LoggerFactory.getLogger(HiveUtilUsingJDBCNonKerberos.class);
		
		
		/**
		 * This method is used to get all tables from the given database ("default" if none is given)
		 */
	public static ArrayList<HiveTable> listAllTables(String JDBC_DRIVER,String JDBC_DB_URL, String user,   String db
			) throws Exception {
		logger.info("In listAllTables");
		logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
		logger.info("JDBC_DB_URL : " + JDBC_DB_URL);
		if (db == null || db.length() == 0) {
			db = "default";
		}
		JDBC_DB_URL = addDBtoJDBCURL(JDBC_DB_URL, db);
		
		ArrayList<HiveTable> arrayList = new ArrayList<HiveTable>();

		Connection conn = null;
		try {
			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER,JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SHOW TABLES");
			ResultSetMetaData metaData = rs.getMetaData();
			// With one column the name is read from column 1, and with more it is read from column
			// 2. Each HiveTable therefore pairs the resolved database (db after the "default"
			// fallback) with a bare table name.
			while (rs.next()) {
				// Hive returns tab_name only; Spark 3 returns namespace, tableName, isTemporary
				arrayList.add(new HiveTable(db, rs.getString(metaData.getColumnCount() > 1 ? 2 : 1)));
			}

		} catch (Exception e) {
			// Logged here and rethrown unchanged, so callers still see the original exception
			// type.
			logger.error(e.getMessage(),e);
			throw e;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}
		logger.info("Returning from listAllTables");
		return arrayList;
	}
	
	
	/**
	 * Connects to the URL exactly as given, with no database added, and adds one HiveDatabase for
	 * each value in every column of every SHOW DATABASES row. Unlike the table methods, errors
	 * propagate without being logged here.
	 */
	public static ArrayList<HiveDatabase> listAllDatabases(String JDBC_DRIVER,String JDBC_DB_URL, String user
			) throws Exception{
		
		logger.info("In listAllDatabases");
		
		logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
		logger.info("JDBC_DB_URL : " + JDBC_DB_URL);
		
		ArrayList<HiveDatabase> arrayList = new ArrayList<HiveDatabase>();

		Connection conn = null;
		try {
			
			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER,JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SHOW DATABASES");
			ResultSetMetaData metaData = rs.getMetaData();
			while (rs.next()) {
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					arrayList.add(new HiveDatabase(rs.getString(i)));
				}
			}

		} 
		finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}
		logger.info("Returning from listAllDatabases");
		return arrayList;
	}
	
	
	
	
	
	
	public static String addDBtoJDBCURL(String jdbcURL, String db){
		
		logger.info("Adding DB to JDBC URL : " + jdbcURL + " : " + db);
		
		if(  db == null || db.length() == 0){
			db = "default";
		}
		
		// a database the URL already names, or its trailing slash, gives way to db
		int hostEnd = jdbcURL.indexOf('/', jdbcURL.indexOf("//") + 2);
		// hostEnd is the first '/' after the "//" that opens the host part, or -1 when there is
		// none. paramsStart is the first ';', or the URL's length when there are no parameters.
		int paramsStart = jdbcURL.contains(";") ? jdbcURL.indexOf(";") : jdbcURL.length();
		// Only a slash before the parameters counts as a database path; a '/' inside a parameter
		// value lies past paramsStart and is left alone.
		if(hostEnd > 0 && hostEnd < paramsStart){
			jdbcURL = jdbcURL.substring(0, hostEnd) + jdbcURL.substring(paramsStart);
		}

		// Without parameters, the stripped URL simply gets "/" plus db appended.
		if(!jdbcURL.contains(";")){
			String result = jdbcURL + "/" + db;
			logger.info("Result : " + result);
			return result;
		}
		
		int idx = jdbcURL.indexOf(";");
		// A URL that starts with ';' has no host part to attach a database to, so it is returned
		// unchanged.
		if(idx==0){
			logger.info("Result : " + jdbcURL);
			return jdbcURL;
		}
		String part1 = jdbcURL.substring(0, idx);
		String part2 = jdbcURL.substring(idx);
		
		// If part1 still ends in '/', db goes directly after it so no double slash appears.
		if(part1.endsWith("/")){
			String result = part1 + db + part2;
			logger.info("Result : " + result);
			return result;
		}
		
		String result = part1 + "/" + db + part2;
		logger.info("Result : " + result);
		
		return result;
		
	}


	
	/**
	 * This method will add all fields to the list "fields"
	 */
	public static void getTableFields(Statement stmt, ArrayList<HiveTableField> fields, String db, String table) throws Exception {

		
		// The table is backtick-quoted but not prefixed with a database, so it resolves in the
		// connection's current database; the overload below sets that by putting db into the URL.
		// Each result row adds its first two columns as name and type, appended to the caller's
		// list without clearing it first.
		String sql = "DESCRIBE  " +  quoteIdentifier(table);

		logger.info("EXECUTING SQL : " + sql);

		ResultSet res = stmt.executeQuery(sql);

		while (res.next()) {
			String colName = res.getString(1);
			String colType = res.getString(2);
			HiveTableField field = new HiveTableField(colName, colType);
			fields.add(field);
		}
		
		
		logger.info("Got the fields for the table : " + table);
		
		
	}
	
	

	/**
	 * Returns a new list filled by the Statement overload, using a connection whose URL names db.
	 */
	public static ArrayList<HiveTableField> getTableFields(String JDBC_DRIVER,String JDBC_DB_URL, String user,String db, String table) throws Exception {
		
		logger.info("In getTableFields");
		logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
		if (db == null || db.length() == 0) {
			db = "default";
		}
		
		ArrayList<HiveTableField> fields = new ArrayList<HiveTableField>();
		
		JDBC_DB_URL = addDBtoJDBCURL(JDBC_DB_URL, db);
		logger.info("JDBC_DB_URL : " + JDBC_DB_URL);
		
		Connection conn = null;
		try {
			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER,JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");
			
			Statement stmt = conn.createStatement();
			
			getTableFields(stmt,fields, db, table);


		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw e;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}
		logger.info("Returning from getTableFields");
		return fields;

	}
	

	
	/**
	 * Wraps name in backticks and doubles any backtick inside, so a`b becomes `a``b` and is read
	 * as a single identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}
	
	/**
	 * Returns the text after the first dot: "t.col" gives "col" and "a.b.c" gives "b.c". With no
	 * dot, indexOf is -1, so substring(0) returns the whole string.
	 */
	public static String stripTableNameFromField(String field) {
		
		String result = field.substring(field.indexOf('.')+1);
		
		return result;
		
	}
	
	/**
	 * Manual check that logs "field" and the result of adding "default" to a ZooKeeper-discovery
	 * URL whose path is only "/". That slash sits right before the ';', so it is removed and
	 * "/default" is inserted before the parameters.
	 */
	public static void main(String[] args) {
		String tableField = "table.field";
		
		tableField = stripTableNameFromField(tableField);
		
		logger.info(tableField);
		
		String jdbcURL = "jdbc:hive2://zk0-cluster.example:2181,zk2-cluster.example:2181,zk4-cluster.example:2181/;serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=hiveserver2";
		

		String db = "default";
		String result = addDBtoJDBCURL(jdbcURL, db);
		logger.info(result);
		
	}
	
	

    public static FireSchema getTableSchema(String JDBC_DRIVER,String JDBC_DB_URL, String user, String db, String table) throws Exception {
		
		logger.info("In getTableSchema");
		logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
		if (db == null || db.length() == 0) {
			db = "default";
		}
		JDBC_DB_URL = addDBtoJDBCURL(JDBC_DB_URL, db);
		
		Connection conn = null;
		try {
			logger.info("JDBC_DB_URL : " + JDBC_DB_URL);
			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER,JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");
			
			Statement stmt = conn.createStatement();
			// Only the result metadata is read, giving column names and type names; no rows are
			// fetched by this method.
			ResultSet rs = stmt.executeQuery("SELECT * FROM " + " " + quoteIdentifier(db) + "." + quoteIdentifier(table));
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnsNumber = rsmd.getColumnCount();
			
			FireSchema fireSchema = new FireSchema();
			ArrayList<String> colNames = new ArrayList<String>();
			ArrayList<FireSchema.Type> colTypes = new ArrayList<FireSchema.Type>();
			ArrayList<FireSchema.MLType> mlTypes = new ArrayList<FireSchema.MLType>();
			
			for(int i=1; i<=columnsNumber; i++){
				String colName = rsmd.getColumnName(i);
				// Column names may come back as table.column, so the prefix is dropped to keep
				// plain names.
				colName = HiveUtilUsingJDBCNonKerberos.stripTableNameFromField(colName);
				logger.info("Column Name :: " + colName);
				colNames.add(colName);
				
				String colType = rsmd.getColumnTypeName(i);
				logger.info("Column Type :: " + colType);
				
				colTypes.add(FireSchema.getType(colType));
				// Every column starts as NUMERIC; the three arrays are assigned to the schema
				// before setColMLTypes is called on it.
				mlTypes.add(FireSchema.MLType.NUMERIC);
			}
			
			
			fireSchema.colNames = colNames.toArray(new String[colNames.size()]);
			
			fireSchema.colTypes = colTypes.toArray(new FireSchema.Type[colTypes.size()]);
			
			fireSchema.colMLTypes = mlTypes.toArray(new FireSchema.MLType[mlTypes.size()]);
			
			
			fireSchema.setColMLTypes();
			
			return fireSchema;

		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw e;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}

	}
    
    
	public static String[][] getTableRows(String JDBC_DRIVER,String JDBC_DB_URL, String user , String db,  String table ,
			int numRows) throws Exception {
		
		logger.info("In getTableRows");
		if (db == null || db.length() == 0) {
			db = "default";
		}
		JDBC_DB_URL = addDBtoJDBCURL(JDBC_DB_URL, db);
		
		Connection conn = null;
		try {
			logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
			logger.info("JDBC_DB_URL : " + JDBC_DB_URL);
			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER,JDBC_DB_URL, user, "");
			logger.info("Successfully got the connection");
			Statement stmt = conn.createStatement();
			// db and table are each backtick-quoted, and numRows is appended as the LIMIT.
			String sql = "SELECT * FROM " + quoteIdentifier(db) + "." + quoteIdentifier(table) + " LIMIT " + numRows;
			logger.info("SQL : " + sql);
			ResultSet rs = stmt.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			logger.info("Number of columns : " + columnCount);
			ArrayList<String[]> result = new ArrayList<String[]>();
			
			Object value = null;
			
			
			
			while (rs.next()) {
				
				String[] arr = new String[columnCount];
				
				for (int i = 1; i <= columnCount; i++) {
					// SQL NULL stays a null entry here, whereas executeDDL turns it into an empty
					// string.
					arr[i-1] = null;
					value = rs.getObject(i);
					if(value != null){
						arr[i-1] = value.toString();
					}
					
				}
				
				result.add(arr);
				
			}
			

			// The preallocated inner arrays are replaced by the built rows; with no rows the
			// result has length zero.
			String[][] finalresult = new String[result.size()][columnCount];
			for (int i = 0; i < result.size(); i++) {
				finalresult[i] = result.get(i);
			}
			logger.info("Returning from getTableRows");
			return finalresult;

		}
		
		finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.info(e.getMessage());
				logger.error(e.getMessage(),e);
			}
		}
	}
	
	
	public static String[][] executeDDL(String JDBC_DRIVER,String JDBC_DB_URL, String user,String ddl,String offset,String database) throws Exception{
		
		logger.info("In executeDDL");
		String db;
		// Only null falls back to "default" here; an empty name is mapped to "default" later by
		// addDBtoJDBCURL.
		if (database!= null){
			db = database;
		} else{
			db = "default";
		}
		JDBC_DB_URL = addDBtoJDBCURL(JDBC_DB_URL, db);
		
		String[][] finalresult = null;
		
		Connection conn = null;
		
		try {
			
			logger.info("JDBC_DRIVER : " + JDBC_DRIVER);
			logger.info("JDBC_DB_URL : " + JDBC_DB_URL);
			
			conn = HIVEConnectionUtil.getConnectionNonKerberos(JDBC_DRIVER,JDBC_DB_URL, user, "");
			
			logger.info("Successfully got the connection");
			
			 // Adding Pagination functionality
			 String ddlLc = ddl.toLowerCase();
			 // Paging applies only to statements starting with select that contain neither limit
			 // nor offset as a whole word anywhere; (?s) lets . cross line breaks in multi-line
			 // queries. Example: "select * from t" with offset "100" runs as "select * from t
			 // LIMIT 100 OFFSET 100".
			 if(ddlLc.startsWith("select") && !ddlLc.matches("(?s).*\\blimit\\b.*") && !ddlLc.matches("(?s).*\\boffset\\b.*") ){
				 ddl =  ddl + " LIMIT 100 OFFSET " + offset;
			}
			 
			
			Statement stmt = conn.createStatement();
			// a DDL statement gives no result set
			if(!stmt.execute(ddl)){
				// Statements without a result set return an empty 0-by-0 array rather than null.
				return new String[0][0];
			}
			ResultSet rs = stmt.getResultSet();
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			
			logger.info("Number of columns : " + columnCount);
			ArrayList<String[]> result = new ArrayList<String[]>();
			
			String[] schemaArray =  new String[columnCount];
			// add the schema in result for showing table Schema alongwith data: Schema will be first row
			if(offset.equals("0")){
				for(int i=0;i<columnCount;i++){
					String colName = rsmd.getColumnName(i+1);
					schemaArray[i] = colName;
				}
				result.add(schemaArray);
			}
			int count = 0; // This count is maintained to limit the number of rows read
			while (rs.next()) {
				count++;
				
				String[] arr = new String[columnCount];
				
				for (int i = 0; i < columnCount; i++) {
					
					
					// SQL NULL becomes an empty string, so every cell in the returned grid is
					// non-null.
					if (rs.getObject(i + 1) != null){
						arr[i] = rs.getObject(i + 1).toString();
					}else{
						arr[i] = "";
					}
					
				}
				
				result.add(arr);
				// stop reading after 151 rows
				if(count > 150){
					break;
				}
			}
			

			finalresult = new String[result.size()][columnCount];
			for (int i = 0; i < result.size(); i++) {
				finalresult[i] = result.get(i);
			}
			logger.info("SUCCESSFULLY EXECUTED : " + ddl);
			
			return finalresult;
				
			
		}catch(Exception e){
			logger.error(e.getMessage(),e);
			logger.info( "ERROR EXECUTING : " + ddl + " : " + e.getMessage());
			// Throws a plain Exception whose message names the failed statement together with the
			// original message.
			throw new Exception("ERROR EXECUTING : " + ddl + " : " + e.getMessage());
		}
		finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}
		
		
	}
	
	
}
