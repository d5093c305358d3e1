/*
 * Holds one static SparkSession that every job context created here shares. createJobContext
 * builds the session on first use, optionally adding Hadoop cluster configuration files, then
 * wraps it in a new JobContextImpl that carries the run mode and directories.
 * stopContextIfItIsRunning stops the session and clears the field, so the next createJobContext
 * builds a fresh one. All methods here are static synchronized, so creating and stopping cannot
 * interleave.
 */
package fire.context;

import fire.util.CreateSparkContextAndIMainScala211;
import fire.workflowengine.WorkflowContext;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

public class ContextSingletonHelper {
	private static final Logger logger = Logger.getLogger(ContextSingletonHelper.class.getName());

	private static SparkSession session = null;

	public static synchronized void stopContextIfItIsRunning() {
		if (session != null) {
			session.stop();
			session = null;
		}
	}

	/**
	 * Later calls reuse the existing session, so runOnCluster, hadoopConfDir and appName only
	 * shape the session on the call that creates it. Each call still returns a new JobContext
	 * carrying its own values.
	 */
	public static synchronized JobContext createJobContext(boolean runOnCluster, String homeDir, String hadoopConfDir,
			int runningOn, String sql_context, WorkflowContext workflowContext, String appName) {
		JobContext jobContext = null;
		if (session == null) {
			logger.info("calling the createJavaSparkContextAndIMain..");
			session = createJavaSparkContextAndIMain(runOnCluster, hadoopConfDir, appName);
		}
		if (runningOn == JobContext.RUNNING_LOCALLY || runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			jobContext = new JobContextImpl(session, workflowContext);
		} else {
			jobContext = new JobContextImpl(session, workflowContext);
		}
		jobContext.runningOn = runningOn;
		jobContext.runOnCluster = runOnCluster;
		jobContext.homeDir = homeDir;
		jobContext.hadoopConfDir = hadoopConfDir;
		return jobContext;
	}

	private static synchronized SparkSession createJavaSparkContextAndIMain(boolean runOnCluster, String hadoopConfDir,
			String appName) {
		// The same fixed "local" argument is passed whatever runOnCluster is.
		String[] args = { "local" };
		logger.info("Calling CreateSparkContextAndIMainScala211 create method.");
		SparkSession session = CreateSparkContextAndIMainScala211.create(args, appName);
		SparkContext sparkContext = session.sparkContext();
		if (runOnCluster) {
			if (hadoopConfDir == null || hadoopConfDir.trim().length() == 0) {
				hadoopConfDir = "/etc/hadoop/conf";
			}
			sparkContext.hadoopConfiguration().addResource(new Path("file://" + hadoopConfDir + "/hdfs-site.xml"));
			sparkContext.hadoopConfiguration().addResource(new Path("file://" + hadoopConfDir + "/core-site.xml"));
			sparkContext.hadoopConfiguration().addResource(new Path("file://" + hadoopConfDir + "/hive-site.xml"));
		}
		@SuppressWarnings("unused")
		JavaSparkContext jsc = new JavaSparkContext(sparkContext);
		logger.info("Successfully returned the spark session.");
		return session;
	}


}
