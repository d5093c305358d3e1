/*
 * Turns each output call of a workflow run into one JSON message and passes its text to
 * sendMessage. Every out method funnels into send, which adds the node's id and name, a type tag
 * and a content payload. Output objects are nested through their own toJSON. Spark models,
 * matrices and rows are first reduced to arrays and insertion-ordered maps that Gson can write,
 * using the helpers map, centers and treeModel. sendMessage here only logs the message and returns
 * "success", so a subclass overrides it to deliver or record messages.
 */
package fire.workflowengine;

import fire.output.Output;
import fire.output.OutputCorrelation;
import fire.output.OutputDataSummary;
import fire.output.OutputDataValidation;
import fire.output.OutputHeatmap;
import fire.output.OutputModel;
import fire.output.OutputModelEvaluation;
import fire.output.OutputTable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.Transformer;
import org.apache.spark.ml.clustering.BisectingKMeansModel;
import org.apache.spark.ml.clustering.KMeansModel;
import org.apache.spark.ml.classification.RandomForestClassificationModel;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.regression.GBTRegressionModel;
import org.apache.spark.ml.regression.RandomForestRegressionModel;
import org.apache.spark.mllib.linalg.Matrix;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Turns every output of a run into one JSON message {"id", "name", "type", "content"} and hands it
 * to sendMessage.
 */
public class JsonWorkflowContext extends WorkflowContext {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(JsonWorkflowContext.class);
	/**
	 * Gson refuses NaN and Infinity by default; this option writes them, so statistics or
	 * importances holding such values still serialize.
	 */
	private static final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

	/**
	 * The single sink for every message; subclasses such as the test RecordingContext override it,
	 * and send ignores the returned status.
	 */
	public String sendMessage(String message) {
		logger.info(message);
		return "success";
	}

	protected void send(Node node, String type, Object content) {
		JsonObject message = new JsonObject();
		message.addProperty("id", node.id);
		message.addProperty("name", node.name);
		message.addProperty("type", type);
		// An Output is parsed from its own JSON so it nests as an object rather than an escaped
		// string; any other content goes through Gson's reflection.
		message.add("content", content instanceof Output ? JsonParser.parseString(((Output) content).toJSON())
				: gson.toJsonTree(content));
		sendMessage(message.toString());
	}

	/**
	 * Reads keys at even positions and values at the odd ones after them, so callers must pass
	 * whole pairs. A repeated key keeps its first position but takes the later value.
	 * LinkedHashMap keeps the fields in the order given.
	 */
	private static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/**
	 * One row per cluster, holding that center's coordinates; for example, two centers over three
	 * columns give a 2 by 3 array.
	 */
	private static double[][] centers(Vector[] vectors) {
		double[][] result = new double[vectors.length][];
		for (int i = 0; i < vectors.length; i++) {
			result[i] = vectors[i].toArray();
		}
		return result;
	}

	private static Map<String, Object> treeModel(Transformer model, Vector importances, int numTrees,
			HashMap<Integer, String> fieldMapping) {
		Map<String, Double> featureImportances = new LinkedHashMap<String, Double>();
		for (int i = 0; i < importances.size(); i++) {
			// Feature i is named by fieldMapping when it maps i, else by i as text, and a null
			// mapping uses indices throughout; for example, importances [0.7, 0.3] with mapping
			// {0: "age"} give {"age": 0.7, "1": 0.3}.
			String field = fieldMapping == null ? null : fieldMapping.get(i);
			featureImportances.put(field == null ? String.valueOf(i) : field, importances.apply(i));
		}
		return map("model", model.toString(), "numTrees", numTrees, "featureImportances", featureImportances);
	}

	@Override
	public void out(Node node, String text) {
		send(node, "text", text);
	}

	@Override
	public void out(Node node, String text, int resultType) {
		send(node, "text", map("text", text, "resultType", resultType));
	}

	@Override
	public void outTable(Node node, OutputTable table) {
		send(node, "table", table);
	}

	@Override
	public void outModel(Node node, OutputModel model) {
		send(node, "model", model);
	}

	@Override
	public void outModelEvaluation(Node node, OutputModelEvaluation evaluation) {
		send(node, "modelEvaluation", evaluation);
	}

	@Override
	public void outDataSummary(Node node, OutputDataSummary summary) {
		send(node, "dataSummary", summary);
	}

	@Override
	public void outDataValidation(Node node, OutputDataValidation validation) {
		send(node, "dataValidation", validation);
	}

	@Override
	public void outCorrelation(Node node, OutputCorrelation correlation) {
		send(node, "correlation", correlation);
	}

	@Override
	public void outHeatmap(Node node, OutputHeatmap heatmap) {
		send(node, "heatmap", heatmap);
	}

	@Override
	public void outPipelineModel(Node node, PipelineModel model) {
		// Only each stage's toString text is sent, in pipeline order.
		String[] stages = new String[model.stages().length];
		for (int i = 0; i < stages.length; i++) {
			stages[i] = model.stages()[i].toString();
		}
		send(node, "pipelineModel", stages);
	}

	@Override
	public void outKMeansModel(Node node, String[] colNames, KMeansModel model) {
		send(node, "kmeansModel", map("colNames", colNames, "clusterCenters", centers(model.clusterCenters())));
	}

	@Override
	public void outKMeansHierarchicalModel(Node node, String[] colNames, BisectingKMeansModel model) {
		send(node, "kmeansHierarchicalModel", map("colNames", colNames, "clusterCenters", centers(model.clusterCenters())));
	}

	@Override
	public void outLdaModel(Node node, String[][] topicTable) {
		send(node, "ldaModel", topicTable);
	}

	@Override
	public void outGBTRegressionModel(Node node, GBTRegressionModel model, HashMap<Integer, String> fieldMapping) {
		send(node, "gbtRegressionModel",
				treeModel(model, model.featureImportances(), model.getNumTrees(), fieldMapping));
	}

	@Override
	public void outRandomForestRegressionModel(Node node, RandomForestRegressionModel model,
			HashMap<Integer, String> fieldMapping) {
		send(node, "randomForestRegressionModel",
				treeModel(model, model.featureImportances(), model.getNumTrees(), fieldMapping));
	}

	@Override
	public void outRandomForestClassificationModel(Node node, RandomForestClassificationModel model,
			HashMap<Integer, String> fieldMapping) {
		send(node, "randomForestClassificationModel",
				treeModel(model, model.featureImportances(), model.getNumTrees(), fieldMapping));
	}

	@Override
	public void outStringIndexer(Node node, String inputCol, Map<Double, String> indexToCategory) {
		send(node, "stringIndexer", map("inputCol", inputCol, "indexToCategory", indexToCategory));
	}

	@Override
	public void confusionMatrix(Node node, Row[] rows) {
		// Every cell becomes text through String.valueOf, so a null cell is sent as "null", and
		// each row keeps its own length.
		String[][] content = new String[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			content[i] = new String[rows[i].length()];
			for (int j = 0; j < rows[i].length(); j++) {
				content[i][j] = String.valueOf(rows[i].get(j));
			}
		}
		send(node, "confusionMatrix", content);
	}

	@Override
	public void summary(Node node, String title, Map<String, Map<String, Object>> summary, String[] colNames,
			String[] stats) {
		send(node, "summary", map("title", title, "colNames", colNames, "stats", stats, "summary", summary));
	}

	@Override
	public void histGramCal(Node node, String col, Object min, Object max, Map<String, Object> rangeToCount) {
		send(node, "histogram", map("col", col, "min", min, "max", max, "rangeToCount", rangeToCount));
	}

	@Override
	public void correlationTable(Node node, String tabId, Matrix matrix, String[] cols) {
		// Copies the matrix cell by cell through apply into a row-major double[][], indexed
		// [row][column], that Gson can write as nested arrays.
		double[][] values = new double[matrix.numRows()][matrix.numCols()];
		for (int i = 0; i < matrix.numRows(); i++) {
			for (int j = 0; j < matrix.numCols(); j++) {
				values[i][j] = matrix.apply(i, j);
			}
		}
		send(node, "correlationTable", map("tabId", tabId, "cols", cols, "matrix", values));
	}

	@Override
	public void barChartCal(Node node, String tabId, String xLabel, Map<String, Object> values, String name,
			String title) {
		send(node, "barChart", map("tabId", tabId, "xLabel", xLabel, "name", name, "title", title, "values", values));
	}
}
