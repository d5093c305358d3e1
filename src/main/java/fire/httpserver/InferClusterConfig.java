/*
 * Fills a ConfigurationService from the Hadoop site files in the conf dir that HadoopConfUtil
 * picks. infer returns early when there is no core-site.xml. Otherwise it marks the run as
 * on-cluster and pins the conf dir. It also copies the default file system, the security mode, the
 * HiveServer2 host and port and the HiveServer2 principal.
 */
package fire.httpserver;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class InferClusterConfig {

	/**
	 * Fills the configuration from core-site.xml, hdfs-site.xml and hive-site.xml of the Hadoop conf dir. Without a
	 * core-site.xml nothing changes.
	 */
	public static void infer(ConfigurationService configurationService) throws Exception {
		File dir = new File(HadoopConfUtil.getHadoopConfDir(configurationService));
		if (!new File(dir, "core-site.xml").exists()) {
			return;
		}
		// false skips Hadoop's built-in defaults, so only the files found here supply values.
		Configuration conf = new Configuration(false);
		for (String name : new String[] { "core-site.xml", "hdfs-site.xml", "hive-site.xml" }) {
			File file = new File(dir, name);
			if (file.exists()) {
				conf.addResource(new Path(file.toURI()));
			}
		}
		configurationService.app_runOnCluster = true;
		configurationService.hadoop_confDir = dir.getPath();
		configurationService.hdfs_namenodeURI = conf.get("fs.defaultFS", configurationService.hdfs_namenodeURI);
		configurationService.kerberos_enabled = "kerberos".equalsIgnoreCase(conf.get("hadoop.security.authentication"));
		String hiveHost = conf.get("hive.server2.thrift.bind.host");
		if (hiveHost != null) {
			configurationService.hive_JDBC_DB_URL = "jdbc:hive2://" + hiveHost + ":"
					+ conf.get("hive.server2.thrift.port", "10000");
		}
		configurationService.kerberos_hiveServer2Principal = conf.get("hive.server2.authentication.kerberos.principal",
				configurationService.kerberos_hiveServer2Principal);
	}
}
