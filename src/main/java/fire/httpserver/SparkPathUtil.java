/*
 * Turns a dataset path into the path Spark should read. S3 paths are returned unchanged, and so is
 * any other path when not running on a cluster. On a cluster, the path is first put in "hdfs:"
 * form, with relative paths placed under the home dir and user name. It is then joined to the
 * configured namenode URI.
 */
package fire.httpserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkPathUtil {

	private static Logger log = LoggerFactory.getLogger(SparkPathUtil.class);
	
	
	public static String getSparkPath(ConfigurationService configurationService, String path, String userName) {
		
		if(path.startsWith("s3a://")) {
			return path;
		}
		
		if(path.startsWith("s3://")) {
			return path;
		}
		
		String homeDir = configurationService.hdfs_homeDir;
		// A blank home dir becomes "/user", and a trailing slash is dropped, so "/home/" becomes
		// "/home".
		if(homeDir == null || homeDir.length() == 0) {
			homeDir = "/user";
		}
		if(homeDir.endsWith("/")) {
			homeDir = homeDir.substring(0, homeDir.length()-1);
		}
		
		String sparkPath = path;
		
		if ( configurationService.app_runOnCluster ) {
			if (!path.startsWith("hdfs:")) {
				if (path.startsWith("/")) {
					path = "hdfs:" + path;
				} else {

					String loggedInUser = userName;
					log.info("Logged In Application user : " + loggedInUser);

					path = "hdfs:" + homeDir + "/" + loggedInUser + "/" + path;

				}
			}
			
			// The text after the first colon, less a full URI's host and port, is kept, so
			// "hdfs:/user/u1/a.csv" and "hdfs://nn:8020/user/u1/a.csv" give "/user/u1/a.csv",
			// which is appended to the namenode URI.
			String[] split = path.split(":", 2);
			if ( split.length > 1 ) {				
				split[1] = split[1].replaceFirst("^//[^/]*", "");
				sparkPath = configurationService.hdfs_namenodeURI;
				if(!split[1].startsWith("/")) {
					sparkPath = sparkPath + "/";
				}
				sparkPath = sparkPath + split[1];
			}
		}
		
		
		return sparkPath;
	}

	public static String getSparkPath_DoesNotWork(ConfigurationService configurationService, String path, String userName) {
		String homeDir = configurationService.hdfs_homeDir;
		if(homeDir == null || homeDir.length() == 0) {
			homeDir = "/user";
		}
		if(homeDir.endsWith("/")) {
			homeDir = homeDir.substring(0, homeDir.length()-1);
		}

		String sparkPath = path;

		if ( configurationService.app_runOnCluster ) {
			if (!path.startsWith("hdfs:")) {
				if (path.startsWith("/")) {
					path = "hdfs:" + path;
				} else {

					String loggedInUser = userName;
					log.info("Logged In Application user : " + loggedInUser);

					path = "hdfs:" + homeDir + "/" + loggedInUser + "/" + path;

				}
			}

			String[] split = path.split(":", 2);
			if ( split.length > 1 ) {
				split[1] = split[1].replaceFirst("^//[^/]*", "");
				sparkPath = "hdfs://";
				if(!split[1].startsWith("/")) {
					sparkPath = sparkPath + "/";
				}
				sparkPath = sparkPath + split[1];
			}
		}

		log.info("SPARK PATH : " + sparkPath);
		return sparkPath;
	}

}
