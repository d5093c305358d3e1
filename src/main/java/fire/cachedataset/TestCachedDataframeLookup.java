/*
 * Runs two manual checks on a Spark session built from the command-line arguments. The first turns
 * a JSON dataset into collected rows and a schema and back, the same rebuild the cache performs.
 * The second builds a small CSV workflow and executes it twice.
 */
package fire.cachedataset;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.metrics.CustomWorkflowListener;
import fire.nodes.dataset.NodeDatasetStructured;
import fire.nodes.etl.NodeColumnFilter;
import fire.nodes.util.NodePrintFirstNRows;
import fire.spark.CreateSparkContext;
import fire.workflowengine.ConsoleWorkflowContext;
import fire.workflowengine.DatasetType;
import fire.workflowengine.Workflow;
import fire.workflowengine.WorkflowContext;

import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructType;

public class TestCachedDataframeLookup {

	public static void main(String[] args) {
		SparkSession ctx = CreateSparkContext.createSession(args);
		WorkflowContext workflowContext = new ConsoleWorkflowContext();
		JobContext jobContext = new JobContextImpl(ctx, workflowContext);
		CustomWorkflowListener customWorkflowListener = new CustomWorkflowListener();
		jobContext.session().sparkContext()
				.addSparkListener(customWorkflowListener);
		// An exception from either test is printed, and the session is still stopped afterwards.
		try {
			test1(jobContext);
			test2(jobContext);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ctx.stop();
	}

	/**
	 * Reads data/cars.csv with four double columns, then links the nodes in a chain: CSV source,
	 * print, column filter keeping f1 and f2, print.
	 */
	private static void test2(JobContext jobContext) throws Exception {
		Workflow wf = new Workflow();
		NodeDatasetStructured structured = new NodeDatasetStructured(1,
				"csv1 node", "data/cars.csv", DatasetType.CSV, ",",
				"id label f1 f2", "double double double double",
				"numeric numeric numeric numeric");
		wf.addNode(structured);
		NodePrintFirstNRows printFirstNRows1 = new NodePrintFirstNRows(3,
				"print first rows", 10);
		wf.addLink(structured, printFirstNRows1);
		NodeColumnFilter filter = new NodeColumnFilter(2, "filter node", "f1 f2");
		wf.addLink(printFirstNRows1, filter);
		NodePrintFirstNRows printFirstNRows2 = new NodePrintFirstNRows(3,
				"print first rows", 10);
		wf.addLink(filter, printFirstNRows2);
		wf.execute(jobContext);
		// The second execute runs the unchanged workflow again, so every node's JSON, and so its
		// signature, is the same in both runs.
		wf.execute(jobContext);
	}

	private static void test1(JobContext jobContext) {
		System.out.println("Caching dataset");
		Dataset<Row> df = jobContext.session().read()
				.json("data/people.json");
		df.show();
		System.out.println("=======================");
		List<Row> rows = df.collectAsList();
		StructType schema = df.schema();
		// Uses the same createDataFrame call with the collected list and schema that
		// CachedDataframe.getDataframe uses, so both show calls should print the same table.
		Dataset<Row> rebuilt = jobContext.session().createDataFrame(rows, schema);
		rebuilt.show();
	}

}
