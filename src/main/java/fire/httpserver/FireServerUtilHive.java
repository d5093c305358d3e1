/*
 * Serves Hive browsing and DDL requests. Each request-facing overload pulls db, table, ddl or
 * offset from the parameter map, logs the call, and calls the typed overload of the same name. It
 * then serializes that overload's result to JSON with HttpSerialization. The typed overloads that
 * check app_runOnCluster return, in local mode, empty lists, two sample tables or a plain message.
 * Otherwise, a Kerberos cluster goes to HiveUtilUsingJDBCKerberos with the whole configuration,
 * and a non-Kerberos one goes to HiveUtilUsingJDBCNonKerberos with the JDBC driver, the URL and
 * the user name.
 */
package fire.httpserver;

import fire.workflowengine.FireSchema;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FireServerUtilHive {

	private final static Logger logger = LoggerFactory.getLogger(FireServerUtilHive.class);

	private static void logInfo(String str) {
		logger.info(str);
	}

	public static String hive_listAllDatabases(String userName, ConfigurationService configurationService, HashMap<String,String> parameters) throws Exception {
		logInfo("hive_listAllDatabases METHOD PROCESSING... : userName : " + userName);
		ArrayList<HiveDatabase> arr = hive_listAllDatabases(userName, configurationService);
		String result = HttpSerialization.tojson_arraylist_hivedatabase(arr);
		return result;
	}

	/**
	 * The local-mode check comes first, so kerberos_enabled is ignored off the cluster.
	 */
	public static ArrayList<HiveDatabase> hive_listAllDatabases(String userName, ConfigurationService configurationService) throws Exception {
		if (!configurationService.app_runOnCluster) {
			return dummyHiveDatabases();
		}
		if (configurationService.kerberos_enabled) {
			return HiveUtilUsingJDBCKerberos.listAllDatabases(configurationService, userName);
		}
		return HiveUtilUsingJDBCNonKerberos.listAllDatabases(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName);
	}

	private static ArrayList<HiveDatabase> dummyHiveDatabases() {
		ArrayList<HiveDatabase> arrayList = new ArrayList<HiveDatabase>();
		return arrayList;
	}

	public static String hive_listAllTables(String userName, ConfigurationService configurationService, HashMap<String,String> parameters) throws Exception {
		// HashMap.get returns null for a missing key, so an absent db reaches the typed overload
		// as null; only the local sample-table path turns that into default.
		String db = parameters.get("db");
		logInfo("hive_listAllTables METHOD PROCESSING... : userName : " + userName + " : db = " + db);
		ArrayList<HiveTable> arr = hive_listAllTables(userName, db, configurationService);
		String result = HttpSerialization.tojson_arraylist_hivetable(arr);
		return result;
	}

	public static String hive_getTableFields(String userName, ConfigurationService configurationService, HashMap<String,String> parameters) throws Exception {
		String db = parameters.get("db");
		String table = parameters.get("table");
		logInfo("hive_getTableFields METHOD PROCESSING... : userName : " + userName + " : db = " + db);
		ArrayList<HiveTableField> arr = hive_getTableFields(userName, db, table, configurationService);
		String result = HttpSerialization.tojson_arraylist_hivetablefield(arr);
		return result;
	}

	public static ArrayList<HiveTableField> hive_getTableFields(String userName, String db, String table,
			ConfigurationService configurationService) throws Exception {
		if (configurationService.app_runOnCluster == false) {
			ArrayList<HiveTableField> fields = new ArrayList<HiveTableField>();
			return fields;
		}
		if (configurationService.kerberos_enabled) {
			ArrayList<HiveTableField> fields = HiveUtilUsingJDBCKerberos.getTableFields(configurationService, db, table, userName);
			return fields;
		}
		ArrayList<HiveTableField> fields = HiveUtilUsingJDBCNonKerberos.getTableFields(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName, db, table);
		return fields;
	}


	public static String hive_getTableSchema(String userName, ConfigurationService configurationService, HashMap<String,String> parameters) throws Exception {
		String db = parameters.get("db");
		String table = parameters.get("table");
		logInfo("hive_getTableSchema METHOD PROCESSING... : userName : " + userName + " : db = " + db);
		FireSchema fireSchema = hive_getTableSchema(userName, db, table, configurationService);
		String result = HttpSerialization.tojson(fireSchema);
		return result;
	}

	/**
	 * Unlike the listing methods, there is no local-mode branch: the schema always comes from one
	 * of the two JDBC helpers, chosen only by kerberos_enabled.
	 */
	public static FireSchema hive_getTableSchema(String userName, String db, String table, ConfigurationService configurationService) throws Exception {
		FireSchema fireSchema = null;
		if (configurationService.kerberos_enabled) {
			fireSchema = HiveUtilUsingJDBCKerberos.getTableSchema(configurationService, db,table, userName);
		} else {
			fireSchema = HiveUtilUsingJDBCNonKerberos.getTableSchema(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName, db, table);
		}
		return fireSchema;
	}

	/**
	 * Missing db or table keys likewise arrive as null in the typed overload.
	 */
	public static String hive_getTableRows(String userName, ConfigurationService configurationService, HashMap<String,String> parameters) throws Exception {
		String db = parameters.get("db");
		String table = parameters.get("table");
		logInfo("hive_getTableRows METHOD PROCESSING... : userName : " + userName + " : db = " + db);
		String[][] arr = hive_getTableRows(userName, db, table, configurationService);
		String result = HttpSerialization.tojson(arr);
		return result;
	}

	public static String hive_executeDDL(String userName, ConfigurationService configurationService, HashMap<String,String> parameters) throws Exception {
		String ddl = parameters.get("ddl");
		// offset and db are passed through as raw strings; any parsing is left to the JDBC
		// helpers.
		String offset = parameters.get("offset");
		String db = parameters.get("db");
		logInfo("hive_executeDDL METHOD PROCESSING... : userName : " + userName + " : ddl = " + ddl + "parameter db ="+db);
		String result = hive_executeDDL(userName, ddl, configurationService, offset, db);
		return result;
	}

	public static String hive_executeDDL(String userName, String ddl, ConfigurationService configurationService, String offset, String db) throws Exception {
		// Off the cluster the caller gets this plain sentence, not the JSON grid that both cluster
		// paths return.
		if (!configurationService.app_runOnCluster) {
			return "Fire is not connected to a Hadoop Cluster. So cannot run HIVE commands";
		}
		if (configurationService.kerberos_enabled) {
			// The helper returns a string grid, serialized with the same tojson call used for
			// table rows.
			String[][] arr = HiveUtilUsingJDBCKerberos.executeDDL(configurationService,ddl,userName, offset, db);
			String result = HttpSerialization.tojson(arr);
			return result;
		}
		String[][] arr = HiveUtilUsingJDBCNonKerberos.executeDDL(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName, ddl, offset, db);
		String result = HttpSerialization.tojson(arr);
		return result;
	}

	/**
	 * There is no local-mode branch here either; a fixed 5 is passed to each helper along with the
	 * table.
	 */
	public static String[][] hive_getTableRows(String userName, String db, String table, ConfigurationService configurationService) throws Exception {
		String[][] rows = null;
		if (configurationService.kerberos_enabled) {
			rows = HiveUtilUsingJDBCKerberos.getTableRows(configurationService, db, table, 5, userName);
		} else {
			rows = HiveUtilUsingJDBCNonKerberos.getTableRows(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName, db, table, 5);
		}
		return rows;
	}

	/**
	 * Same routing as hive_listAllDatabases, with the branches in the other order: non-Kerberos is
	 * tested first, and Kerberos is the fall-through.
	 */
	public static ArrayList<HiveTable> hive_listAllTables(String userName, String db, ConfigurationService configurationService) throws Exception {
		if (!configurationService.app_runOnCluster) {
			return dummyHiveTables(db);
		}
		if (!configurationService.kerberos_enabled) {
			return HiveUtilUsingJDBCNonKerberos.listAllTables(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, userName, db);
		}
		return HiveUtilUsingJDBCKerberos.listAllTables(configurationService, db, userName);
	}

	private static ArrayList<HiveTable> dummyHiveTables(String db) {
		// A null or empty db becomes default, so local mode returns sample_07 and sample_08 under
		// a named database; for example, db null gives both tables in default.
		if (db == null || db.length() == 0) {
			db = "default";
		}
		ArrayList<HiveTable> arrayList = new ArrayList<HiveTable>();
		arrayList.add(new HiveTable(db, "sample_07"));
		arrayList.add(new HiveTable(db, "sample_08"));
		return arrayList;
	}


}
