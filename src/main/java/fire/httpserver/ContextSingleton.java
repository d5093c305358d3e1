/*
 * Builds a JobContext through three synchronized overloads; the two shorter ones fill in defaults
 * and delegate to the nine-argument one. That overload picks the WorkflowContext by runningOn, has
 * ContextSingletonHelper create the context, and then applies the app vars through
 * SparkContextGateway.
 */
package fire.httpserver;

import fire.context.ContextSingletonHelper;
import fire.context.JobContext;
import fire.workflowengine.WorkflowContext;
import fire.workflowengine.YARNRestWorkflowContext;

import org.apache.log4j.Logger;

public class ContextSingleton {

	private static final Logger logger = Logger.getLogger(ContextSingleton.class.getName());
	
	/**
	 * Defaults to RUNNING_LOCALLY; both shorter overloads pass empty strings for the post-back
	 * URL, job id and Hive URL.
	 */
	public static synchronized JobContext createJobContext(boolean runOnCluster, String homeDir, String hadoopConfDir, String sql_context, String app_vars) {
		String postbackurl = "";
		String jobid = "";
		String hiveurl = "";
		return createJobContext(runOnCluster, homeDir, hadoopConfDir, JobContext.RUNNING_LOCALLY, sql_context, app_vars, postbackurl, jobid, hiveurl);
	}

	public static synchronized JobContext createJobContext(boolean runOnCluster, String homeDir, String hadoopConfDir, int runningOn, String sql_context, String app_vars) {
		String postbackurl = "";
		String jobid = "";
		String hiveurl =  "";
		return createJobContext(runOnCluster, homeDir, hadoopConfDir, runningOn, sql_context, app_vars, postbackurl, jobid, hiveurl);
	}
	
	/**
	 * As static synchronized methods, all three overloads share the class lock, so context
	 * creation is serialized across request threads.
	 */
	public static synchronized JobContext createJobContext(boolean runOnCluster, String homeDir, String hadoopConfDir, int runningOn, String sql_context, String app_vars, String postbackurl, String jobid, String hiveurl) {
		logger.info("Inside the createJobContext: ");
		WorkflowContext workflowContext = null;
    	// A runningOn value other than these two constants leaves workflowContext null when it is
    	// passed to the helper.
    	if (runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
    		workflowContext = new SynchronousWorkflowContext();
		} else if (runningOn == JobContext.RUNNING_LOCALLY) {
			workflowContext = new YARNRestWorkflowContext(postbackurl, jobid, hiveurl);
		}
		
		JobContext jobContext = ContextSingletonHelper.createJobContext(runOnCluster, homeDir, hadoopConfDir, runningOn, sql_context, workflowContext, "Fire");
		SparkContextGateway.updateJobContextParameters(jobContext, app_vars);
		logger.info("Successfully created the JobContext: ");
		return jobContext;
	}

}
