/*
 * Receives everything the nodes of a run output, with one abstract method per kind of result, and
 * leaves to subclasses how each is delivered. JsonWorkflowContext, for example, turns every call
 * into a JSON message. messageFromUI is read by Node.run before each node starts. setOutputSchema
 * does nothing here, so the schema of the node a run is getting the output schema of is dropped
 * unless a subclass keeps it.
 */
package fire.workflowengine;

import fire.output.OutputCorrelation;
import fire.output.OutputDataSummary;
import fire.output.OutputDataValidation;
import fire.output.OutputHeatmap;
import fire.output.OutputModel;
import fire.output.OutputModelEvaluation;
import fire.output.OutputTable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.clustering.BisectingKMeansModel;
import org.apache.spark.ml.clustering.KMeansModel;
import org.apache.spark.ml.classification.RandomForestClassificationModel;
import org.apache.spark.ml.regression.GBTRegressionModel;
import org.apache.spark.ml.regression.RandomForestRegressionModel;
import org.apache.spark.mllib.linalg.Matrix;
import org.apache.spark.sql.Row;

/**
 * Receives everything the nodes of a run output. A reply from the UI that contains "stop" is kept
 * in messageFromUI and stops the run before the next node.
 */
public abstract class WorkflowContext implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A plain substring check is applied: any text containing "stop" sets the job's stopExecution
	 * flag before the next node runs. Null means no message.
	 */
	public String messageFromUI = null;

	/**
	 * The schema of the node a run is getting the output schema of.
	 */
	public void setOutputSchema(FireSchema schema) {
	}

	public abstract void out(Node node, String text);

	/**
	 * JsonWorkflowContext sends resultType alongside the text in a single payload, while the
	 * two-argument form sends the text alone.
	 */
	public abstract void out(Node node, String text, int resultType);

	public abstract void outTable(Node node, OutputTable table);

	public abstract void outModel(Node node, OutputModel model);

	public abstract void outModelEvaluation(Node node, OutputModelEvaluation evaluation);

	public abstract void outDataSummary(Node node, OutputDataSummary summary);

	public abstract void outDataValidation(Node node, OutputDataValidation validation);

	public abstract void outCorrelation(Node node, OutputCorrelation correlation);

	public abstract void outHeatmap(Node node, OutputHeatmap heatmap);

	public abstract void outPipelineModel(Node node, PipelineModel model);

	public abstract void outKMeansModel(Node node, String[] colNames, KMeansModel model);

	public abstract void outKMeansHierarchicalModel(Node node, String[] colNames, BisectingKMeansModel model);

	public abstract void outLdaModel(Node node, String[][] topicTable);

	/**
	 * fieldMapping maps a feature index to its column name. JsonWorkflowContext accepts null and
	 * names unmapped features by index.
	 */
	public abstract void outGBTRegressionModel(Node node, GBTRegressionModel model, HashMap<Integer, String> fieldMapping);

	public abstract void outRandomForestRegressionModel(Node node, RandomForestRegressionModel model,
			HashMap<Integer, String> fieldMapping);

	public abstract void outRandomForestClassificationModel(Node node, RandomForestClassificationModel model,
			HashMap<Integer, String> fieldMapping);

	public abstract void outStringIndexer(Node node, String inputCol, Map<Double, String> indexToCategory);

	/**
	 * Each row is one row of the matrix; JsonWorkflowContext turns every cell into text.
	 */
	public abstract void confusionMatrix(Node node, Row[] rows);

	public abstract void summary(Node node, String title, Map<String, Map<String, Object>> summary, String[] colNames,
			String[] stats);

	/**
	 * rangeToCount maps a range label to its count; min and max are passed through as given.
	 */
	public abstract void histGramCal(Node node, String col, Object min, Object max, Map<String, Object> rangeToCount);

	public abstract void correlationTable(Node node, String tabId, Matrix matrix, String[] cols);

	public abstract void barChartCal(Node node, String tabId, String xLabel, Map<String, Object> values, String name,
			String title);
}
