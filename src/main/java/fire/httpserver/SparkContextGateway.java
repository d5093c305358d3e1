/*
 * Runs a workflow outside a cluster job submission, either in the background or synchronously up
 * to one node to collect JSON results or that node's output schema. The public synchronized entry
 * points hold the class lock, so they run one at a time. The two synchronous entry points first
 * rewrite dataset paths through SparkPathUtil, then choose a branch: direct execution when not on
 * a cluster, a Kerberos login plus proxy user when Kerberos is enabled, and otherwise a plain user
 * identity. Each cluster branch first has every NodeHIVE fetch sample rows inside a doAs, then
 * executes the workflow in a second doAs. Execution goes through a JobContext from
 * ContextSingleton, and the output is read back from its SynchronousWorkflowContext.
 */
package fire.httpserver;

import fire.constants.Constants;
import fire.context.DatabricksContextNew;
import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;
import fire.nodes.hive.NodeHIVE;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkContextGateway {

	private static final Logger logger = LoggerFactory
			.getLogger(SparkContextGateway.class);


	/**
	 * The class lock serializes sample reads with the other synchronized entry points, and the
	 * work itself is done by SampleDataUtil.
	 */
	public synchronized static SampleData getSampleDataForPath(
			ConfigurationService configurationService, String path,
			String delimiter, boolean header, String datasetType,
			FireSchema currentSchema, String userName)
			throws Exception {

		return SampleDataUtil.getSampleDataForPath(configurationService, path,
				delimiter, header, datasetType, currentSchema, userName);
	}

	public static FireSchema getSchemaForPath(
			ConfigurationService configurationService, String path,
			String delimiter, String filterLinesContaining, boolean header,
			FireSchema currentSchema, String userName) throws Exception {
		FireSchema fireSchema = null;
		return fireSchema;
	}

	/**
	 * The JobContext is built with runOnCluster false and mode RUNNING_LOCALLY from the caller's
	 * home dir, Hadoop conf dir, SQL context, variables, postback URL, job id and Hive URL. The
	 * debug flag and JDBC URL are set on it before WorkflowExecuteUtil runs the workflow.
	 */
	public synchronized static void executeWorkflowLocally(boolean isStreaming,
														   String userName, Workflow fireWorkflow, String homeDir,
														   String hadoopConfDir, String sql_context, String app_vars,
														   String postbackurl, String jobid, boolean debug, String hiveurl) throws Exception {

		JobContext jobContext = null;
		boolean runOnCluster = false;
		jobContext = ContextSingleton.createJobContext(runOnCluster, homeDir,
				hadoopConfDir, JobContext.RUNNING_LOCALLY, sql_context,
				app_vars, postbackurl, jobid, hiveurl);
		jobContext.debug = debug;
		jobContext.JDBC_DB_URL = hiveurl;

		WorkflowExecuteUtil.executeWorkflowLocally(jobContext, fireWorkflow,
				isStreaming);
	}

	// Executes the workflow up to the given node and returns the results
	public synchronized static ArrayList<String> executeWorkflowLocallySynchronous(
			String userName, ConfigurationService configurationService,
			DatabricksContextNew databricksContext, Workflow fireWorkflow,
			boolean isStreaming, int nodeId) throws Exception {
		// This conf dir is passed to the local and Kerberos branches, while the non-Kerberos
		// branch looks it up again itself.
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		ArrayList<NodeDataset> datasetNodes = fireWorkflow.datasetNodes();
		// Replace the path for all the dataset nodes
		for (int i=0; i<datasetNodes.size(); i++) {
			NodeDataset nodeDataset = datasetNodes.get(i);
			// The prefix test is case-insensitive and ignores surrounding spaces, so " HIVE:db.t"
			// is skipped. Any other path, e.g. "data/a.csv", is rewritten and stored back into the
			// node, which changes the caller's Workflow object.
			String lowerPath = nodeDataset.path.toLowerCase().trim();
			if(lowerPath.startsWith("hive:") || lowerPath.startsWith("databricks:")) {
				continue;
			}
			String newPath = SparkPathUtil.getSparkPath(configurationService, nodeDataset.path, userName);
			nodeDataset.path = newPath;
		}

		ArrayList<String> resultJson = null;

		// Local mode is taken whenever app_runOnCluster is false, even if kerberos_enabled is set.
		// On a cluster, Kerberos decides between the two identity-switching branches.
		if(!configurationService.app_runOnCluster) {
			resultJson = executeWorkflowLocallySynchronousCommon(fireWorkflow, userName, configurationService, databricksContext, isStreaming, 
				nodeId, hadoopConfDir);
			return resultJson;
		}

		if (configurationService.app_runOnCluster && configurationService.kerberos_enabled) {
			resultJson = executeWorkflowLocallySynchronousKerberos(
					fireWorkflow, userName, configurationService, databricksContext, isStreaming, nodeId, hadoopConfDir);
			return resultJson;
		}

		resultJson = executeWorkflowLocallySynchronousNonKerberos(
				fireWorkflow, userName, configurationService, databricksContext, isStreaming, nodeId);
		return resultJson;
	}

	/**
	 * The same non-Kerberos identity is used for both steps: first preloading Hive sample rows,
	 * then the synchronous run. A failure in either doAs is passed to NestedExceptionUtil, so
	 * whether the second step still runs depends on that handler.
	 */
	private static ArrayList<String> executeWorkflowLocallySynchronousNonKerberos(
			final Workflow fireWorkflow, final String userName,
			final ConfigurationService configurationService,
			final DatabricksContextNew databricksContext,
			final boolean isStreaming, final int nodeId) throws Exception {
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		// This list will accumulate the execution output
		ArrayList<String> resultJson = new ArrayList<String>();

		UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
		try {

			// This run returns null, so resultJson only carries output once the second doAs
			// assigns it.
			resultJson = ugi
					.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {

						@Override
						public ArrayList<String> run() throws Exception {
							JobContext jobContext = null;
							ArrayList<Node> nodes = fireWorkflow.nodes;
							for (int i=0; i<nodes.size(); i++) {
								Node node = nodes.get(i);
								if (!(node instanceof NodeHIVE)) {
									continue;
								}
								NodeHIVE nodeHIVE = (NodeHIVE)node;
								// Each Hive node receives the Hive JDBC driver, URL, principal and
								// the user, with NUM_ROWS_SAMPLE_DATA as the row count, before any
								// workflow execution starts.
								nodeHIVE.fetchDataFromHIVEForLocallySynchronous(
										configurationService.kerberos_enabled, 
										configurationService.hive_JDBC_DRIVER, 
										configurationService.hive_JDBC_DB_URL, 
										userName, 
										configurationService.kerberos_hiveServer2Principal, 
										Constants.NUM_ROWS_SAMPLE_DATA);						
							}
							return null;
						}

					});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		try {
			resultJson = ugi
					.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {

						@Override
						public ArrayList<String> run() throws Exception {
							ArrayList<String> result = executeWorkflowLocallySynchronousCommon(
									fireWorkflow, userName,
									configurationService, databricksContext,
									isStreaming, nodeId, hadoopConfDir);
							return result;
						}

					});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return resultJson;
	}

	public static void updateJobContextParameters(JobContext jobContext,
			String app_vars) {
		// Parameters from an earlier call are always cleared, even when app_vars is null or blank.
		jobContext.allParameters.clear();
		if (app_vars == null) {
			return;
		}
		app_vars = app_vars.trim();
		if (app_vars.length() == 0) {
			return;
		}
		// Entries are separated by single spaces, and repeated spaces yield empty entries that are
		// skipped below.
		String[] vararr = app_vars.split(" ");
		if (vararr.length == 0) {
			return;
		}
		for (int i = 0; i < vararr.length; i++) {
			String entry = vararr[i];
			entry = entry.trim();
			if (entry.length() == 0) {
				continue;
			}
			String[] keyvalue = entry.split("=");
			// For example, "a=1  b=2 c d=e=f a=" keeps a→1 and b→2. "c" and "d=e=f" are skipped,
			// and so is "a=", because Java's split drops the trailing empty part and leaves one
			// element. A repeated key overwrites the earlier value.
			if (keyvalue.length != 2) {
				continue;
			}
			jobContext.allParameters.put(keyvalue[0], keyvalue[1]);
		}
	}

	/**
	 * The results are produced by one synchronous run. It is limited to NUM_ROWS_IN_SYNCHRONOUS
	 * rows and stops at executeTillNodeId, with the schema flag off so rows rather than a schema
	 * are gathered. The identity under which it runs is whatever the caller's doAs, if any,
	 * established.
	 */
	private static ArrayList<String> executeWorkflowLocallySynchronousCommon(
			Workflow fireWorkflow, String userName,
			ConfigurationService configurationService,
			DatabricksContextNew databricksContext, boolean isStreaming,
			int nodeId, String hadoopConfDir) throws Exception {

		JobContext jobContext = null;
		jobContext = ContextSingleton.createJobContext(
				configurationService.app_runOnCluster,
				configurationService.hdfs_homeDir, hadoopConfDir,
				JobContext.RUNNING_LOCALLY_SYNCHRONOUS,
				configurationService.spark_sql_context,
				configurationService.app_vars);

		jobContext.kerberos_enabled = configurationService.kerberos_enabled;
		jobContext.JDBC_DB_URL = configurationService.hive_JDBC_DB_URL;
		jobContext.JDBC_DRIVER = configurationService.hive_JDBC_DRIVER;
		jobContext.userName = userName;
		jobContext.kerberos_hiveServer2Principal = configurationService.kerberos_hiveServer2Principal;
		jobContext.executeTillNodeId = nodeId;
		jobContext.gettingOutputSchmemaOfNode = false;
		jobContext.numRowsForLocallySynchronous = Constants.NUM_ROWS_IN_SYNCHRONOUS;

		logger.info("Setting databricksContext in JobContext");
		// A null Databricks context is only logged; it is still assigned, and the run goes on
		// without one.
		if ( databricksContext == null ) {
			logger.info("databricksContext is null");
		}
		jobContext.databricksContext = databricksContext;

		WorkflowExecuteUtil.executeWorkflowLocally(jobContext, fireWorkflow,
				isStreaming);

		// The cast assumes RUNNING_LOCALLY_SYNCHRONOUS made workflowctx a
		// SynchronousWorkflowContext, whose resultsJson was filled during the run.
		return ((SynchronousWorkflowContext) jobContext.workflowctx()).resultsJson;
	}

	/**
	 * Follows the same two steps as the non-Kerberos branch. The Hive preload runs as the Kerberos
	 * login identity from UserUtil, and the workflow run then uses a proxy user layered on it.
	 */
	private static ArrayList<String> executeWorkflowLocallySynchronousKerberos(
			final Workflow fireWorkflow, final String userName,
			final ConfigurationService configurationService,
			final DatabricksContextNew databricksContext,
			final boolean isStreaming, final int nodeId,
			final String hadoopConfDir) throws Exception {

		logger.info("Executing fetchDataFromHIVEForLocallySynchronous");
		// This list will accumulate the execution output
		ArrayList<String> resultJson = new ArrayList<String>();

		UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, false, userName);

		try {
			resultJson = ugi
					.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {

						@Override
						public ArrayList<String> run() throws Exception {
							JobContext jobContext = null;
							ArrayList<Node> nodes = fireWorkflow.nodes;
							for (int i=0; i<nodes.size(); i++) {
								Node node = nodes.get(i);
								if (!(node instanceof NodeHIVE)) {
									continue;
								}
								NodeHIVE nodeHIVE = (NodeHIVE)node;
								nodeHIVE.fetchDataFromHIVEForLocallySynchronous(
										configurationService.kerberos_enabled, 
										configurationService.hive_JDBC_DRIVER, 
										configurationService.hive_JDBC_DB_URL, 
										userName, 
										configurationService.kerberos_hiveServer2Principal, 
										Constants.NUM_ROWS_SAMPLE_DATA);						
							}
							return null;
						}

					});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		logger.info("Setting Proxy User in ugi");
		// The proxy user makes userName the effective user while the Kerberos login stays the real
		// user. So Hadoop access in the workflow run is made as userName, whereas the preload
		// above was not.
		ugi = UserGroupInformation.createProxyUser(userName, ugi);

		logger.info("Finally running the workflow in locally synchronous");
		try {
			resultJson = ugi
					.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {

						@Override
						public ArrayList<String> run() throws Exception {
							ArrayList<String> result = executeWorkflowLocallySynchronousCommon(
									fireWorkflow, userName,
									configurationService, databricksContext,
									isStreaming, nodeId, hadoopConfDir);
							return result;
						}

					});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		logger.info("Successfully finished execution");
		return resultJson;

	}


	/**
	 * Path rewriting and the three-way branch choice match executeWorkflowLocallySynchronous. The
	 * difference is that a FireSchema is returned, and the parameters map is carried through to
	 * build a Databricks context.
	 */
	public synchronized static FireSchema outputSchemaForNode(String userName,
			ConfigurationService configurationService,
			Workflow fireWorkflow, boolean isStreaming, int nodeId, HashMap<String, String> parameters) throws Exception {
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		ArrayList<NodeDataset> datasetNodes = fireWorkflow.datasetNodes();
		// Replace the path for all the dataset nodes
		for (int i=0; i<datasetNodes.size(); i++) {
			NodeDataset nodeDataset = datasetNodes.get(i);
			String lowerPath = nodeDataset.path.toLowerCase().trim();
			if(lowerPath.startsWith("hive:") || lowerPath.startsWith("databricks:")) {
				continue;
			}
			String newPath = SparkPathUtil.getSparkPath(configurationService, nodeDataset.path, userName);
			nodeDataset.path = newPath;
		}

		FireSchema schema = null;

		if(!configurationService.app_runOnCluster) {
			schema = outputSchemaForNodeCommon(
					fireWorkflow, userName, configurationService, isStreaming, nodeId, hadoopConfDir, parameters);
			return schema;
		}

		if (configurationService.app_runOnCluster && configurationService.kerberos_enabled) {
			schema = outputSchemaForNodeKerberos(
					fireWorkflow, userName, configurationService, isStreaming, nodeId, hadoopConfDir, parameters);
			return schema;
		}

		schema = outputSchemaForNodeNonKerberos(
				fireWorkflow, userName, configurationService, isStreaming, nodeId, parameters);
		return schema;
	}

	private static FireSchema outputSchemaForNodeNonKerberos(final Workflow fireWorkflow,
			final String userName, final ConfigurationService configurationService,
			final boolean isStreaming, final int nodeId, final HashMap<String, String> parameters) throws Exception {
		final String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		ArrayList<String> resultJson = new ArrayList<String>();

		UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
		try {
			resultJson = ugi
					.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {
						@Override
						public ArrayList<String> run() throws Exception {
							ArrayList<Node> nodes = fireWorkflow.nodes;
							for (int i=0; i<nodes.size(); i++) {
								Node node = nodes.get(i);
								if (!(node instanceof NodeHIVE)) {
									continue;
								}
								NodeHIVE nodeHIVE = (NodeHIVE)node;
								nodeHIVE.fetchDataFromHIVEForLocallySynchronous(
										configurationService.kerberos_enabled, 
										configurationService.hive_JDBC_DRIVER, 
										configurationService.hive_JDBC_DB_URL, 
										userName, 
										configurationService.kerberos_hiveServer2Principal, 
										Constants.NUM_ROWS_SAMPLE_DATA);						
							}
							return null;
						}
					});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		// If the doAs below does not assign a result, for example when the handler swallows a
		// failure, this empty schema is returned instead of null.
		FireSchema schema = new FireSchema();
		try {
			schema = ugi
					.doAs(new PrivilegedExceptionAction<FireSchema>() {
						@Override
						public FireSchema run() throws Exception {
							FireSchema result = outputSchemaForNodeCommon(
									fireWorkflow, userName, configurationService, isStreaming, nodeId, hadoopConfDir, parameters);
							return result;
						}
					});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return schema;
	}

	/**
	 * Reads three keys from parameters, so parameters must be non-null. Any missing key leaves the
	 * matching field null, because HashMap.get returns null.
	 */
	public static DatabricksContextNew createDatabricksContext(HashMap<String, String> parameters) {
		DatabricksContextNew databricksContext = new DatabricksContextNew();
		databricksContext.userName = parameters.get("databricksUserName");
		databricksContext.password = parameters.get("databricksPassword");
		databricksContext.jdbcUrl = parameters.get("databricksJDBCUrl");
		logger.info("DatabricksContext : " + databricksContext.toString());
		return databricksContext;
	}


	// Called internally
	private static FireSchema outputSchemaForNodeCommon(
			Workflow fireWorkflow,
			String userName, ConfigurationService configurationService,
			boolean isStreaming, int nodeId, String hadoopConfDir, HashMap<String, String>  parameters)
					throws Exception {
		// This differs from the results path in three ways: the Databricks context comes from
		// parameters, gettingOutputSchmemaOfNode is true, and the row limit is
		// NUM_ROWS_SAMPLE_DATA.
		JobContext jobContext = null;
		jobContext = ContextSingleton.createJobContext(
				configurationService.app_runOnCluster,
				configurationService.hdfs_homeDir, hadoopConfDir,
				JobContext.RUNNING_LOCALLY_SYNCHRONOUS,
				configurationService.spark_sql_context,
				configurationService.app_vars);

		DatabricksContextNew databricksContext = createDatabricksContext(parameters);
		jobContext.databricksContext = databricksContext;
		jobContext.kerberos_enabled = configurationService.kerberos_enabled;
		jobContext.JDBC_DB_URL = configurationService.hive_JDBC_DB_URL;
		jobContext.JDBC_DRIVER = configurationService.hive_JDBC_DRIVER;
		jobContext.userName = userName;
		jobContext.kerberos_hiveServer2Principal = configurationService.kerberos_hiveServer2Principal;
		jobContext.executeTillNodeId = nodeId;
		jobContext.gettingOutputSchmemaOfNode = true;
		jobContext.numRowsForLocallySynchronous = Constants.NUM_ROWS_SAMPLE_DATA;

		WorkflowExecuteUtil.executeWorkflowLocally(jobContext, fireWorkflow,
				isStreaming);

		// The schema is whatever the run stored in the synchronous context when it reached
		// executeTillNodeId.
		FireSchema fireSchema = ((SynchronousWorkflowContext) jobContext.workflowctx()).outputSchema;
		return fireSchema;
	}

	/**
	 * The Hive preload runs as the Kerberos login, and the schema run runs as a proxy user for
	 * userName. An empty FireSchema is returned if the second doAs does not assign one.
	 */
	private static FireSchema outputSchemaForNodeKerberos(final Workflow fireWorkflow,
			final String userName, final ConfigurationService configurationService,
			final boolean isStreaming, final int nodeId, final String hadoopConfDir, final HashMap<String,String> parameters) throws Exception {

		FireSchema schema = new FireSchema();

		ArrayList<String> resultJson = new ArrayList<String>();

		UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, false, userName);

		try {
			resultJson = ugi
					.doAs(new PrivilegedExceptionAction<ArrayList<String>>() {

						@Override
						public ArrayList<String> run() throws Exception {
							JobContext jobContext = null;
							ArrayList<Node> nodes = fireWorkflow.nodes;
							for (int i=0; i<nodes.size(); i++) {
								Node node = nodes.get(i);
								if (!(node instanceof NodeHIVE)) {
									continue;
								}
								NodeHIVE nodeHIVE = (NodeHIVE)node;
								nodeHIVE.fetchDataFromHIVEForLocallySynchronous(
										configurationService.kerberos_enabled, 
										configurationService.hive_JDBC_DRIVER, 
										configurationService.hive_JDBC_DB_URL, 
										userName, 
										configurationService.kerberos_hiveServer2Principal, 
										Constants.NUM_ROWS_SAMPLE_DATA);						
							}								
							return null;
						}

					});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		// A proxy user is wrapped over the login, as in the Kerberos results path, so the schema
		// run sees userName as the effective user.
		ugi = UserGroupInformation.createProxyUser(userName, ugi);

		try {
			schema = ugi
					.doAs(new PrivilegedExceptionAction<FireSchema>() {

						@Override
						public FireSchema run() throws Exception {
							JobContext jobContext = null;
							FireSchema result = outputSchemaForNodeCommon(
									fireWorkflow, userName,
									configurationService, 
									isStreaming, nodeId, hadoopConfDir, parameters);
							return result;
						}

					});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return schema;

	}

}
