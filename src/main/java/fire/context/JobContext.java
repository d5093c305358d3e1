/*
 * Base class for the job state that workflow nodes receive: run mode, directories, JDBC and
 * Databricks settings, and parameter maps. Subclasses supply the abstract accessors for Spark,
 * streaming and interpreter handles. setParametersAndVariables lets parameter nodes write into
 * this context, then copies command-line properties into allParameters. replaceParameters
 * substitutes allParameters into strings. So workflow must be set before the first call, and the
 * first should run before the second for placeholders to find values.
 */
package fire.context;

import fire.constants.Constants;
import fire.nodes.util.NodeSpecifyParameters;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;
import fire.workflowengine.WorkflowContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.api.java.JavaStreamingContext;

import scala.tools.nsc.interpreter.IMain;

public abstract class JobContext implements Serializable {

	private static final long serialVersionUID = 1L;
	public Properties commandLineParameters = null;
	public HashMap<String, String> nodeGeneratedParameters = new HashMap<String, String>();
	public HashMap<String, String> allParameters = new HashMap<String, String>();
	public static int RUNNING_LOCALLY = 0;
	public static int RUNNING_LOCALLY_SYNCHRONOUS = 1;
	public static int RUNNING_CLUSTER = 2;
	public static int RUNNING_DATABRICKS = 3;
	public static int RUNNING_SCHEDULER = 4;
	public int runningOn = JobContext.RUNNING_LOCALLY;
	public String sql_context = "SQLContext";
	public int numRowsForLocallySynchronous = Constants.NUM_ROWS_IN_SYNCHRONOUS;
	public int executeTillNodeId = -1;
	public boolean gettingOutputSchmemaOfNode = false;
	public boolean stopExecution = false;
	public Workflow workflow = null;
	public boolean runOnCluster = false;
	public String hadoopConfDir = "";
	public String homeDir = "";
	public boolean debug = false;
	public boolean kerberos_enabled = false;
	public String JDBC_DRIVER = "";
	public String JDBC_DB_URL = "";
	public String userName = "";
	public String kerberos_hiveServer2Principal = "";
	public DatabricksContextNew databricksContext = null;

	/**
	 * Created on the first request and then returned unchanged for the life of this context.
	 */
	private String dataQualityUuid = null;
	public synchronized String getOrCreateDataQualityUuid() {
		if (dataQualityUuid != null) {
			return dataQualityUuid;
		}
		dataQualityUuid = UUID.randomUUID().toString();
		return dataQualityUuid;
	}

	/**
	 * getOrCreate returns an existing session when there is one; this method keeps no session of
	 * its own.
	 */
	public SparkSession session() {
		SparkSession spark = SparkSession.builder()
				.appName("Java Spark SQL basic example")
				.config("spark.some.config.option", "some-value")
				.getOrCreate();
		return spark;
	}

	public abstract JavaSparkContext sc();

	public abstract SQLContext sqlctx();

	public abstract JavaStreamingContext streamingctx();

	public abstract WorkflowContext workflowctx();

	public abstract IMain imain();

	public abstract ByteArrayOutputStream sparkimainoutputstream();

	public abstract void stopStreamingCtx();

	public abstract File getLocalTmpDir();

	/**
	 * workflow must be set before this call, since its node list is read directly.
	 */
	public void setParametersAndVariables() {
		for (int i = 0; i < workflow.nodes.size(); i++) {
			Node node = workflow.nodes.get(i);
			if (node instanceof NodeSpecifyParameters) {
				NodeSpecifyParameters nodeParameters = (NodeSpecifyParameters) node;
				nodeParameters.putParametersIntoJobContext(this);
			}
		}
		// Command-line properties are copied last, so they overwrite any same-named entry already
		// in allParameters.
		if (commandLineParameters != null) {
			Set<String> stringPropertyNames = commandLineParameters
					.stringPropertyNames();
			Iterator<String> keys = stringPropertyNames.iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = commandLineParameters.getProperty(key);
				allParameters.put(key, value);
			}
		}
	}

	/**
	 * Each key is matched as "$key" and replaced everywhere, in HashMap order. When one key is a
	 * prefix of another, the result depends on that order. With keys a=1 and ab=2, replacing "$a"
	 * first turns "$ab" into "1b".
	 */
	public String replaceParameters(String str) {
		for (String key : allParameters.keySet()) {
			String value = allParameters.get(key);
			String placeholder = "$" + key;
			if (str.contains(placeholder)) {
				str = StringUtils.replace(str, placeholder, value);
			}
		}
		return str;
	}
}
