/*
 * Builds a Spark session from command-line arguments and joins it with a console workflow context
 * in a job context. Also turns a serialized DataFrame held as JSON back into a Dataset through a
 * job context.
 */
package fire.nodes.databricks;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.schema.DataFrameSerialized;
import fire.spark.CreateSparkContext;
import fire.workflowengine.ConsoleWorkflowContext;
import fire.workflowengine.WorkflowContext;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabricksUtil {
	private static final Logger logger = LoggerFactory.getLogger(DatabricksUtil.class);

	public static void main(String[] args) {
		SparkSession session = CreateSparkContext.createSession(args);
		WorkflowContext workflowContext = new ConsoleWorkflowContext();
		new JobContextImpl(session, workflowContext);
	}

	public static String readFile(String fileName) {
		return "";
	}

	public static String getTableInfo() {
		return "";
	}

	public static Dataset<Row> getDataframe() {
		return null;
	}

	public Dataset<Row> fetchDataFromDatabricksForLocallySynchronousWithoutJDBC(JobContext jobContext,
			int numRowsForLocallySynchronous) throws Exception {
		logger.info("------------- fetchDataFromDatabricksForLocallySynchronousWithoutJDBC");
		String json = "";
		// fromJSON parses the text into a DataFrameSerialized, which toDataframe turns into a
		// Dataset using the given job context; numRowsForLocallySynchronous takes no part in this.
		DataFrameSerialized dataFrameSerialized = DataFrameSerialized.fromJSON(json);
		return dataFrameSerialized.toDataframe(jobContext);
	}

}
