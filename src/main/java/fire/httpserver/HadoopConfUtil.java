package fire.httpserver;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class HadoopConfUtil {

	/**
	 * The configuration's hadoop_confDir, else $HADOOP_CONF_DIR, else /etc/hadoop/conf. configurationService may be null.
	 */
	public static String getHadoopConfDir(ConfigurationService configurationService) {
		if (configurationService != null && configurationService.hadoop_confDir != null
				&& configurationService.hadoop_confDir.trim().length() > 0) {
			return configurationService.hadoop_confDir.trim();
		}
		String env = System.getenv("HADOOP_CONF_DIR");
		if (env != null && env.trim().length() > 0) {
			return env.trim();
		}
		return "/etc/hadoop/conf";
	}

	/**
	 * A Hadoop configuration with core-site.xml and hdfs-site.xml of the conf dir added when running on the cluster.
	 */
	public static Configuration getHadoopConfiguration(ConfigurationService configurationService) {
		Configuration conf = new Configuration();
		if (configurationService.app_runOnCluster) {
			String dir = getHadoopConfDir(configurationService);
			for (String name : new String[] { "core-site.xml", "hdfs-site.xml" }) {
				File file = new File(dir, name);
				if (file.exists()) {
					conf.addResource(new Path(file.toURI()));
				}
			}
		}
		return conf;
	}
}
