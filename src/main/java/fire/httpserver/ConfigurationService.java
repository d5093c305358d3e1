package fire.httpserver;

/**
 * The cluster settings the UI sends as JSON with every request. The JSON keys are the field names.
 */
public class ConfigurationService {

	public boolean app_runOnCluster = false;
	public String app_vars = "";
	public String app_postMessageURL = null;

	public String spark_sql_context = "SQLContext";

	public String hdfs_namenodeURI = "";
	public String hdfs_homeDir = "/user";
	// directory of core-site.xml, hdfs-site.xml and hive-site.xml; blank: $HADOOP_CONF_DIR, then /etc/hadoop/conf
	public String hadoop_confDir = "";

	public String hive_JDBC_DRIVER = "org.apache.hive.jdbc.HiveDriver";
	public String hive_JDBC_DB_URL = "jdbc:hive2://localhost:10000";

	public boolean kerberos_enabled = false;
	public String kerberos_principal = "";
	public String kerberos_keytab = "";
	public String kerberos_hiveServer2Principal = "";

	public ConfigurationService() {
	}
}
