package fire.spark;

import org.apache.spark.sql.SparkSession;

/**
 * Builds or gets the session; args[0], when given, is the master.
 */
public class CreateSparkContext {

	public static SparkSession createSession(String[] args) {
		return createSession(args, "Fire");
	}

	public static SparkSession createSession(String[] args, String appName) {
		String master = args != null && args.length > 0 ? args[0] : "local[*]";
		return SparkSession.builder().appName(appName).master(master)
				.config("spark.driver.host", "127.0.0.1")
				.config("spark.driver.bindAddress", "127.0.0.1")
				.config("spark.ui.enabled", "false")
				.enableHiveSupport()
				.getOrCreate();
	}
}
