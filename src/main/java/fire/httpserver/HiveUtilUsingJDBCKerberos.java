/*
 * Runs metadata and data queries against HiveServer2 over JDBC on a Kerberos cluster, each public
 * method acting for a named end user. Every method follows the same path: it obtains a
 * UserGroupInformation for the user, opens a connection inside its doAs action using the
 * configured driver, a URL with the database appended and the server principal plus that user as
 * hive.server2.proxy.user, runs one statement, and copies results into a list declared outside the
 * action. The connection is closed in a finally block. Exceptions escaping doAs go to
 * NestedExceptionUtil.handleNestedException, and if that returns, the method returns whatever the
 * list collected, possibly nothing.
 */
package fire.httpserver;

import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveUtilUsingJDBCKerberos {
	private static Logger logger = LoggerFactory.getLogger(HiveUtilUsingJDBCKerberos.class);
	
    /**
     * Lists the tables of one database; the database is selected through the JDBC URL, so SHOW
     * TABLES needs no database name.
     */
    public static ArrayList<HiveTable> listAllTables(final ConfigurationService configurationService, final String db, final String userName) throws Exception {
    	final ArrayList<HiveTable> arrayList = new ArrayList<HiveTable>();
    	// Final so the anonymous action can read it; the action can only add to captured lists,
    	// not reassign locals, which is why results are gathered in arrayList.
    	final String JDBC_DB_URL = fire.httpserver.HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(configurationService.hive_JDBC_DB_URL, db);
    	
    	try {
	    	// get the user information by using the user name
	        // login with that user
			UserGroupInformation ugi = fire.httpserver.UserUtil.getUserGroupInfoKerberos(configurationService, false, userName);
			// execute the jdbc query
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Connection connection = null;
				    try {
				    	logger.info("hive_JDBC_DRIVER : "+configurationService.hive_JDBC_DRIVER);
				    	logger.info("JDBC_DB_URL : "+JDBC_DB_URL);
				    	Class.forName(configurationService.hive_JDBC_DRIVER);
				        // The principal parameter names the HiveServer2 service principal for
				        // Kerberos authentication, and hive.server2.proxy.user makes the server
				        // run the query as userName rather than as the logged-in identity.
				        String uri = JDBC_DB_URL+";principal="+configurationService.kerberos_hiveServer2Principal+";hive.server2.proxy.user="+userName;
				        logger.info("uri : "+uri);
				        connection = DriverManager.getConnection(uri);
				        logger.info("Successfully got the connection");
				        Statement stmt = connection.createStatement();
				        ResultSet rs = stmt.executeQuery("SHOW TABLES");
				        ResultSetMetaData rsmd = rs.getMetaData();
						// The column count decides which column holds the name: one column means
						// read column 1, more than one means read column 2, so a three-column row
						// such as namespace, tableName, isTemporary yields tableName.
						while (rs.next()) {
				          	// Hive returns tab_name only; Spark 3 returns namespace, tableName, isTemporary
				          	String name = rs.getString(rsmd.getColumnCount() > 1 ? 2 : 1);
				          	logger.info("  " + name);
				          	arrayList.add(new HiveTable(db, name));
				        }
				    }
				    finally {
				    	if (connection != null) {
				            try {
				                connection.close();
				            } catch (SQLException e) {
				            	logger.error(e.getMessage(), e);
				            }
				        }
				    }
	
				    return null;
				}
			});
    	}
    	catch(Exception e) {
    		NestedExceptionUtil.handleNestedException(e);
    	}
    	
    	// Holds whatever rows were added before any failure, since the list is filled row by row
    	// inside the action.
    	return arrayList;
    }
	
	/**
	 * Lists databases using the configured URL as is, with no database appended.
	 */
	public static ArrayList<HiveDatabase> listAllDatabases(final ConfigurationService configurationService, final String userName) throws Exception {
		logger.info("hive_JDBC_DRIVER : "+configurationService.hive_JDBC_DRIVER);
		logger.info("hive_JDBC_DB_URL : "+configurationService.hive_JDBC_DB_URL);
		
		final ArrayList<HiveDatabase> arrayList = new ArrayList<HiveDatabase>();
		final String db = "default";
		
		try {
			// get the user information by using the user name
	        // login with that user
			UserGroupInformation ugi = fire.httpserver.UserUtil.getUserGroupInfoKerberos(configurationService, false, userName);
			// execute the jdbc query
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Connection connection = null;
				    try {
				    	Class.forName(configurationService.hive_JDBC_DRIVER);
				        String uri = configurationService.hive_JDBC_DB_URL+";principal="+configurationService.kerberos_hiveServer2Principal+";hive.server2.proxy.user="+userName;
				        logger.info("uri : "+uri);
				        
				        connection = DriverManager.getConnection(uri);
				        logger.info("Successfully got the connection");
				        Statement stmt = connection.createStatement();
				        ResultSet rs = stmt.executeQuery("SHOW DATABASES");
				        ResultSetMetaData rsmd = rs.getMetaData();
		
						// Every column of every row becomes one entry, so a result with one column
						// gives one database per row.
						while (rs.next()) {
				          for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				          	arrayList.add(new HiveDatabase(rs.getString(i)));
				          }
				        }
				    }
				    finally {
				    	if (connection != null) {
				            try {
				                connection.close();
				            } catch (SQLException e) {
				            	logger.error(e.getMessage(), e);
				            }
				        }
				    }
	
				    return null;
				}
			});
  
        }
		catch(Exception e) {
			logger.error(e.getMessage(), e);
			NestedExceptionUtil.handleNestedException(e);
        }

		return arrayList;
	}
	
	/**
	 * Reads column details of a table by handing an open statement and the shared fields list to
	 * HiveUtilUsingJDBCNonKerberos.getTableFields, so only the connection setup here is Kerberos
	 * specific.
	 */
	public static ArrayList<HiveTableField> getTableFields(final ConfigurationService configurationService, final String db, final String table, final String userName) throws Exception {
		final ArrayList<HiveTableField> fields = new ArrayList<HiveTableField>();
		final String JDBC_DB_URL = fire.httpserver.HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(configurationService.hive_JDBC_DB_URL, db);
		logger.info("JDBC_DB_URL : "+JDBC_DB_URL);
		
        try {
			// get the user information by using the user name
	        // login with that user
			UserGroupInformation ugi = fire.httpserver.UserUtil.getUserGroupInfoKerberos(configurationService, false, userName);
			// execute the jdbc query
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Connection connection = null;
				    try {
				    	logger.info("hive_JDBC_DRIVER : "+configurationService.hive_JDBC_DRIVER);
						logger.info("JDBC_DB_URL : "+JDBC_DB_URL);
				    	Class.forName(configurationService.hive_JDBC_DRIVER);
				        String uri = JDBC_DB_URL+";principal="+configurationService.kerberos_hiveServer2Principal+";hive.server2.proxy.user="+userName;
				        logger.info("uri : "+uri);
				        connection = DriverManager.getConnection(uri);
				        logger.info("Successfully got the connection");
				        Statement stmt = connection.createStatement();
				        // Runs while the connection is still open; the finally block below closes
				        // it only after this call returns or throws.
				        fire.httpserver.HiveUtilUsingJDBCNonKerberos.getTableFields(stmt, fields, db, table);
				    } catch (ClassNotFoundException e) {
				    	logger.error(e.getMessage(), e);
				    	throw e;
				    } catch (SQLException e) {
				    	logger.error(e.getMessage(), e);
				    	throw e;
				    } finally {
				    	if (connection != null) {
				            try {
				                connection.close();
				            } catch (SQLException e) {
				            	logger.error(e.getMessage(), e);
				            }
				        }
				    }
	
				    return null;
				}
			});
        }
        catch(Exception e) {
        	logger.error(e.getMessage(), e);
        	NestedExceptionUtil.handleNestedException(e);
		}

		return fields;
    }

	/**
	 * Builds a FireSchema from the metadata of a one-row query, so column names and types come
	 * from the result set rather than from a describe statement, and an empty table still yields
	 * its columns.
	 */
	public static FireSchema getTableSchema(final ConfigurationService configurationService, final String db, final String table, final String userName) throws Exception {
		final ArrayList<String> colNames = new ArrayList<String>();
		final ArrayList<FireSchema.Type> colTypes = new ArrayList<FireSchema.Type>();
		final ArrayList<FireSchema.MLType> mlTypes = new ArrayList<FireSchema.MLType>();
		final String JDBC_DB_URL = fire.httpserver.HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(configurationService.hive_JDBC_DB_URL, db);
		
		try {
			// get the user information by using the user name
	        // login with that user
			UserGroupInformation ugi = fire.httpserver.UserUtil.getUserGroupInfoKerberos(configurationService, false, userName);
			// execute the jdbc query
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Connection connection = null;
				    try {
				    	logger.info("hive_JDBC_DRIVER : "+configurationService.hive_JDBC_DRIVER);
						logger.info("JDBC_DB_URL : "+JDBC_DB_URL);
						Class.forName(configurationService.hive_JDBC_DRIVER);
				        String uri = JDBC_DB_URL+";principal="+configurationService.kerberos_hiveServer2Principal+";hive.server2.proxy.user="+userName;
				        logger.info("uri : "+uri);
				        connection = DriverManager.getConnection(uri);
				        logger.info("Successfully got the connection");
				        Statement stmt = connection.createStatement();
				        
				        // Only the table name is quoted here; the database comes from the URL.
				        // quoteIdentifier wraps the name in backticks and doubles any backtick
				        // inside it.
				        ResultSet rs = stmt.executeQuery("SELECT * FROM  "+quoteIdentifier(table)+" LIMIT 1");
				        ResultSetMetaData rsmd = rs.getMetaData();
				        int columnsNumber = rsmd.getColumnCount();
				        logger.info("Number of columns fetched : "+columnsNumber);
		               
				        
				        for(int i = 1; i <= columnsNumber; i++) {
				        	logger.info("Getting details of column : "+i);
				        	// Labels can arrive as table.column, and stripTableNameFromField keeps
				        	// the part after the first dot, so orders.amount becomes amount.
				        	String colName = rsmd.getColumnName(i);
				        	
				        	// column names come back qualified with the table name
				        	colName = stripTableNameFromField(colName);
				        	
				        	colNames.add(colName);
				        	String colType = rsmd.getColumnTypeName(i);
				        	colTypes.add(FireSchema.getType(colType));
			                // Every column starts as NUMERIC whatever its SQL type; setColMLTypes
			                // is then called on the built schema.
			                mlTypes.add(FireSchema.MLType.NUMERIC);
				        }
				        
				    } catch (ClassNotFoundException e) {
				    	logger.error(e.getMessage(), e);
				    	throw e;
				    } catch (SQLException e) {
				    	logger.error(e.getMessage(), e);
				    	throw e;
				    } finally {
				    	if (connection != null) {
				            try {
				                connection.close();
				            } catch (SQLException e) {
				            	logger.error(e.getMessage(), e);
				            }
				        }
				    }
	
				    return null;
				}
			});
        }
        catch(Exception e) {
        	logger.error(e.getMessage(), e);
        	NestedExceptionUtil.handleNestedException(e);
		}
		
		// Built after doAs returns from the three parallel lists, so colNames, colTypes and
		// colMLTypes keep the same length and order.
		FireSchema fireSchema = new FireSchema();
		fireSchema.colNames = colNames.toArray(new String[colNames.size()]);
		fireSchema.colTypes = colTypes.toArray(new FireSchema.Type[colTypes.size()]);
        fireSchema.colMLTypes = mlTypes.toArray(new FireSchema.MLType[mlTypes.size()]);
        fireSchema.setColMLTypes();
        
		return fireSchema;
	}
	
	/**
	 * Fetches at most numRows rows of a table as strings, one array per row with one cell per
	 * column.
	 */
	public static String[][] getTableRows(final ConfigurationService configurationService, final String db, final String table, final int numRows, final String userName) throws Exception {
		logger.info("In getTableRows");
		final ArrayList<String[]> result = new ArrayList<String[]>();
		final String JDBC_DB_URL = fire.httpserver.HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(configurationService.hive_JDBC_DB_URL, db);
		
		try {
			// get the user information by using the user name
	        // login with that user
			UserGroupInformation ugi = fire.httpserver.UserUtil.getUserGroupInfoKerberos(configurationService, false, userName);
			// execute the jdbc query
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Connection connection = null;
				    try {
				    	logger.info("hive_JDBC_DRIVER : "+configurationService.hive_JDBC_DRIVER);
						logger.info("JDBC_DB_URL : "+JDBC_DB_URL);
						Class.forName(configurationService.hive_JDBC_DRIVER);
				        String uri = JDBC_DB_URL+";principal="+configurationService.kerberos_hiveServer2Principal+";hive.server2.proxy.user="+userName;
				        logger.info("uri : "+uri);
				        connection = DriverManager.getConnection(uri);
				        logger.info("Successfully got the connection");
				        Statement stmt = connection.createStatement();
				        
				        // numRows is an int, so it is concatenated into the LIMIT clause as
				        // digits.
				        ResultSet rs = stmt.executeQuery("SELECT * FROM "+quoteIdentifier(table)+" LIMIT "+numRows);
				        ResultSetMetaData rsmd = rs.getMetaData(); 
				        int columnsNumber = rsmd.getColumnCount();
				        logger.info("Number of columns fetched : "+columnsNumber);
				        int k = 0;
				        while (rs.next()) { 
				        	k++;
				        	logger.info("Fetching details of row : "+k);
			                String[] arr = new String[columnsNumber];

				            // JDBC columns are 1-based while the array is 0-based, hence i+1; SQL
				            // NULL becomes an empty string so no cell is null.
				            for (int i = 0; i < columnsNumber; i++) { 
				            	if(rs.getObject(i+1) != null)
				            		arr[i] = rs.getObject(i+1).toString();
				            	else
				            		arr[i] = "";
				            	logger.info(arr[i]);
				            } 
				            result.add(arr);
				        }
				        
				    } catch (ClassNotFoundException e) {
				    	logger.error(e.getMessage(), e);
				    	throw e;
				    } catch (SQLException e) {
				    	logger.error(e.getMessage(), e);
				    	throw e;
				    } finally {
				    	if (connection != null) {
				            try {
				                connection.close();
				            } catch (SQLException e) {
				            	logger.error(e.getMessage(), e);
				            }
				        }
				    }
	
				    return null;
				}
			});
        }
        catch(Exception e) {
        	logger.error(e.getMessage(), e);
        	NestedExceptionUtil.handleNestedException(e);
		}
		
		// Copies the collected rows into a jagged array; each inner array is the one built per
		// row, so all have the same column count.
		String[][] finalresult = new String[result.size()][];
		for(int i = 0; i < result.size(); i++) {
			finalresult[i] = result.get(i);
		}
			
		return finalresult;
	}
	
	/**
	 * With no dot, indexOf gives -1 and substring(0) returns the whole field; with several dots
	 * only the text before the first is removed, so a.b.c becomes b.c.
	 */
	private static String stripTableNameFromField(final String field) {
		String str = field.substring(field.indexOf('.')+1);
		return str;
	}

	/**
	 * Doubling an embedded backtick keeps it inside the quoted name: my`tab becomes `my``tab`.
	 */
	private static String quoteIdentifier(final String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	
	/**
	 * Runs any statement typed by the user and returns its rows as strings, paging SELECT results
	 * through offset. The first array is a header of column names only when offset is "0". A
	 * statement with no result set returns an empty array.
	 */
	public static String[][] executeDDL(final ConfigurationService configurationService, final String ddl, final String userName, final String offset, final String database) throws Exception {
		logger.info("In executeDDL");
		
		final ArrayList<String[]> result = new ArrayList<String[]>();
		// A null database falls back to default, which is then appended to the URL.
		final String db = (database != null) ? database : "default";
		final String JDBC_DB_URL = fire.httpserver.HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(configurationService.hive_JDBC_DB_URL, db);
		
		try {
			// get the user information by using the user name
	        // login with that user
			UserGroupInformation ugi = fire.httpserver.UserUtil.getUserGroupInfoKerberos(configurationService, false, userName);
			// execute the jdbc query
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {
					Connection connection = null;
				    try {
				    	logger.info("hive_JDBC_DRIVER : "+configurationService.hive_JDBC_DRIVER);
						logger.info("JDBC_DB_URL : "+JDBC_DB_URL);
				    	Class.forName(configurationService.hive_JDBC_DRIVER);
				        String uri = JDBC_DB_URL+";principal="+configurationService.kerberos_hiveServer2Principal+";hive.server2.proxy.user="+userName;
				        connection = DriverManager.getConnection(uri);
				        logger.info("Successfully got the connection");
				        
				        // The lowercased copy is only for the checks; ddlQuery keeps the user's
				        // original text.
				        String ddlLc = ddl.toLowerCase();
				        String ddlQuery = ddl;
				        
				        // if the query is a select query, add limit and offset
				        if(ddlLc.startsWith("select") && !ddlLc.matches("(?s).*\\blimit\\b.*") && !ddlLc.matches("(?s).*\\boffset\\b.*")) {
				        	// check if the query already has a limit or offset clause
				        	ddlQuery += " LIMIT 100 OFFSET "+Long.parseLong(offset.trim());		        	        	
				        }
				        
				        // execute returns false when the statement gives an update count or
				        // nothing, and then the action returns before any row or header is added.
				        Statement stmt = connection.createStatement();
				        // a DDL statement gives no result set
				        if(!stmt.execute(ddlQuery)) {
				        	return null;
				        }
				        ResultSet rs = stmt.getResultSet();
				        ResultSetMetaData rsmd = rs.getMetaData(); 
				        int columnCount = rsmd.getColumnCount();
				        logger.info("Number of columns : "+columnCount);
				        
				        // get schema
				        String[] schemaArray = new String[columnCount];
				        
				        // Only the exact string "0" adds the header, so the first page carries
				        // column names and later pages carry rows alone.
				        if(offset.equals("0")) {
						    for(int i = 0; i < columnCount; i++) {
						    	schemaArray[i] = rsmd.getColumnName(i+1);
						    }
						        
						    // add the schemaArray into result
						    result.add(schemaArray);
				        }
				        
				        // count rises before each row is added and the loop stops once it exceeds
				        // 150, so up to 151 rows are kept; with a header that makes 152 arrays. An
				        // auto-limited SELECT returns at most 100 rows and never reaches this cap.
				        int count = 0;
				        while (rs.next()) {
		                    count++;
		                    String[] arr = new String[columnCount];
		                    
				            for (int i = 0; i < columnCount; i++) { 
				            	if(rs.getObject(i+1) != null)
				            		arr[i] = rs.getObject(i+1).toString();
				            	else
				            		arr[i] = "";
				            } 
				            
				            result.add(arr);
				            
				            // fetch only maximum 150 records
				            if(count > 150)
				            	break;
		                }
				        logger.info("SUCCESSFULLY EXECUTED : "+ddl);
				    } catch (ClassNotFoundException e) {
				    	logger.error(e.getMessage(), e);
				    	throw e;
				    } catch (SQLException e) {
				    	logger.error(e.getMessage(), e);
				    	// Only the message of the SQLException carries over to the new Exception,
				    	// which then leaves doAs and reaches the outer catch.
				    	throw new Exception(e.getMessage());
				    } finally {
				    	if (connection != null) {
				            try {
				                connection.close();
				            } catch (SQLException e) {
				            	logger.error(e.getMessage(), e);
				            }
				        }
				    }
	
				    return null;
				}
			});
        }
        catch(Exception e) {
        	logger.error(e.getMessage(), e);
        	NestedExceptionUtil.handleNestedException(e);
		}
		
		// On success with offset "0", index 0 holds column names and the rest hold data rows.
		String[][] finalresult = new String[result.size()][];
		for(int i = 0; i < result.size(); i++) {
			finalresult[i] = result.get(i);
		}
		return finalresult;
	}
	
}
