package fire.httpserver;

import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

public class HiveSchemaUtil {
	
	
	public static FireSchema getHiveSchema(ConfigurationService configurationService, String path, FireSchema currentSchema, String userName) throws Exception {
		// extract the database name and table name from the path
		String[] split = path.split(":");
		String db = "default";
		String table = "";
		if(split.length >= 3) {
			db = split[1];
			table = split[2];
		}
		else if(split.length >= 2) {
			db = "default";
			table = split[1];
		}
		else {
			db = "default";
			table = split[0];
		}
		
		
		FireSchema fireSchema = null;
		if( configurationService.kerberos_enabled ) {
			// get the user information by using the user name
			// login with that user
			// fetch the schema information
			fireSchema = fire.httpserver.HiveUtilUsingJDBCKerberos.getTableSchema(configurationService, db, table, userName);
		}
		else {
			fireSchema = fire.httpserver.HiveUtilUsingJDBCNonKerberos.getTableSchema(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName, db, table);
		}
		
		return fireSchema;
	}

	public static SampleData getHiveSampleData(ConfigurationService configurationService, String path, FireSchema currentSchema, String userName) throws Exception {
		// extract the database name and table name from the path
		String[] split = path.split(":");
		String db = "default";
		String table = "";
		if(split.length >= 3) {
			db = split[1];
			table = split[2];
		}
		else if(split.length >= 2) {
			db = "default";
			table = split[1];
		}
		else {
			db = "default";
			table = split[0];
		}
		
		SampleData sampleData = new SampleData();
		
		// populate the headers from the table schema
		sampleData.headers = getHiveSchema(configurationService, path, currentSchema, userName).colNames;
		// fetch the sample data from the hive table
		
		String[][] rows = null; 
		if( configurationService.kerberos_enabled ) {
			// fetch a fixed number of sample rows as the given user
			int numRows = 5;
			rows = fire.httpserver.HiveUtilUsingJDBCKerberos.getTableRows(configurationService, db, table, numRows, userName);
		}
		else {
			rows = fire.httpserver.HiveUtilUsingJDBCNonKerberos.getTableRows(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName, db, table, 5);
		}
						
		sampleData.cells = rows;
		return sampleData;
	}
	
}
