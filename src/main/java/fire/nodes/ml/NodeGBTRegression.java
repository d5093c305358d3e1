/*
 * Builds a Spark gradient-boosted tree regressor from this node's public fields, then either hands
 * the unfitted estimator downstream or fits and reports it here. execute sets the GBTRegressor's
 * parameters and offers it to the following nodes as a pipeline stage, an estimator and a
 * parameter grid. If any offer is taken, it forwards the dataframe and stops. Otherwise, with a
 * dataframe present, it reads the feature-index mapping and times the fit. It then sends the
 * fitted model to the workflow context and the next nodes, and publishes an OutputModel built by
 * the helper methods. The helpers depend on the same fields and dataFrame that execute uses.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.output.OutputModel;
import fire.output.OutputModelSummary;
import fire.schemautil.SchemaUtil;
import fire.util.parse.ParseDouble;
import fire.util.parse.ParseInt;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.regression.GBTRegressionModel;
import org.apache.spark.ml.regression.GBTRegressor;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.types.StructField;

public class NodeGBTRegression extends NodePredictor implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Tree and boosting settings. A setter is called only when the field differs from the value
	 * execute compares it with.
	 */
	public int maxDepth;
	public String impurity;
	public int maxBins;
	public Long seed;
	public double minInfoGain;
	public int minInstancesPerNode;
	public double subsamplingRate;

	public int checkpointInterval;
	public int maxMemoryInMB;
	public boolean cacheNodeIds;

	public String lossType;
	public double stepSize;
	public int maxIter;

	// Cross Validation
	public String minInfoGainGrid = null;
	/**
	 * Cross-validation value lists. A parameter whose parsed array is empty is not added to the
	 * grid.
	 */
	public String maxBinsGrid = null;
	public String maxDepthGrid = null;
	public String maxIterGrid = null;

	public NodeGBTRegression() { // no arg
	}

	public NodeGBTRegression(int id, String name) {
		super(id, name);
	}

	/**
	 * Builds the Cartesian product of every parameter that has parsed values. For example, 2
	 * minInfoGain values and 2 maxBins values yield 4 ParamMaps, and no values yield a single
	 * empty ParamMap. The return value comes from the ParamMap[] overload and counts as a handoff
	 * in execute.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, GBTRegressor gr) {
		ParamGridBuilder gridBuilder = new ParamGridBuilder();

		double minInfoGainGridDouble[] = ParseDouble.toDoubleArray(minInfoGainGrid);
		if (minInfoGainGridDouble.length > 0) {
			gridBuilder.addGrid(gr.minInfoGain(), minInfoGainGridDouble);
		}

		int maxBinsInt[] = ParseInt.toIntArray(maxBinsGrid);
		if (maxBinsInt.length > 0) {
			gridBuilder.addGrid(gr.maxBins(), maxBinsInt);
		}

		int maxDepthInt[] = ParseInt.toIntArray(maxDepthGrid);
		if (maxDepthInt.length > 0) {
			gridBuilder.addGrid(gr.maxDepth(), maxDepthInt);
		}

		int maxIterInt[] = ParseInt.toIntArray(maxIterGrid);
		if (maxIterInt.length > 0) {
			gridBuilder.addGrid(gr.maxIter(), maxIterInt);
		}

		ParamMap paramGrid[] = gridBuilder.build();
		return passParamMapToNextNodes(jobContext, paramGrid);

	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		GBTRegressor gbtr = new GBTRegressor();
		gbtr.setLabelCol(this.labelCol);
		gbtr.setFeaturesCol(this.featuresCol);
		// A blank predictionCol leaves the estimator's default output column.
		if (this.predictionCol != null && this.predictionCol.trim().length() > 0) {
			gbtr.setPredictionCol(this.predictionCol);
		}
		// These numeric thresholds equal Spark's GBT defaults, so an untouched setter still
		// produces the same effective value.
		if (this.maxDepth != 5) {
			gbtr.setMaxDepth(this.maxDepth);
		}
		if (this.maxBins != 32) {
			gbtr.setMaxBins(this.maxBins);
		}
		if (this.impurity != "variance") {
			gbtr.setImpurity(this.impurity);
		}

		// A seed that is null or zero keeps the estimator's own seed.
		if (this.seed != null && this.seed != 0) {
			gbtr.setSeed(this.seed);
		}

		if (this.maxIter != 20) {
			gbtr.setMaxIter(this.maxIter);
		}
		if (this.stepSize != 0.1) {
			gbtr.setStepSize(this.stepSize);
		}

		if (this.lossType != "squared") {
			gbtr.setLossType(this.lossType);
		}

		if (this.minInfoGain != 0.0) {
			gbtr.setMinInfoGain(this.minInfoGain);
		}

		// Only 1 is skipped here, so a zero from an unset int field is passed to the setter.
		if (this.minInstancesPerNode != 1) {
			gbtr.setMinInstancesPerNode(this.minInstancesPerNode);
		}

		if (this.subsamplingRate != 1.0) {
			gbtr.setSubsamplingRate(this.subsamplingRate);
		}

		if (this.checkpointInterval != 10) {
			gbtr.setCheckpointInterval(this.checkpointInterval);
		}

		if (this.maxMemoryInMB != 256) {
			gbtr.setMaxMemoryInMB(this.maxMemoryInMB);
		}

		// false is the estimator's default, so only true needs to be set.
		if (this.cacheNodeIds) {
			gbtr.setCacheNodeIds(this.cacheNodeIds);
		}

		// All three offers run unconditionally before their results are combined.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, gbtr);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, gbtr);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, gbtr);

		// After a handoff, training happens downstream; returning here also skips executeNextNodes
		// at the end.
		if (passedToPipeline || passedEstimator || passedParamMap) {
			passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
			return;
		}

		if (this.dataFrame != null) {
			// The mapping is read before fitting and shared by the workflow output and the
			// importance listing.
			StructField field = SchemaUtil.getStructField(this.dataFrame, this.featuresCol);
			HashMap<Integer, String> fieldMapping = SchemaUtil.getColumnMapping(field);

			// The timer spans only the fit.
			ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
			modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
			GBTRegressionModel gbtModel = gbtr.fit(dataFrame);
			modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());

			// Sends the fitted model together with its index-to-name mapping to the workflow
			// context before the generic model report is built.
			jobContext.workflowctx().outGBTRegressionModel(this, gbtModel, fieldMapping);
			FireMLModel fireMLModel = this.passSparkMLModelToNextNodes(jobContext, gbtModel);

			OutputModel outputModel = new OutputModel();
			outputModel.algorithm = "Spark GBTRegression";
			outputModel.model_path = "";
			outputModel.category = "Regression";
			outputModel.features = outputModelFeatures();
			outputModel.model_summary = getModelSummary(gbtModel);
			outputModel.model_uuid = fireMLModel.uuid;
			outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
			outputModel.train_metrics = getTrainMetrics();
			outputModel.features_importance = getFeaturesImportance(gbtModel, fieldMapping);
			outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
			outputModel.title = "GBT Regression Model";
			outputModel.description = "Add description";

			// The report is published before the dataframe is passed on.
			jobContext.workflowctx().outModel(this, outputModel);
			this.passDataFrameToNextNodes(jobContext, this.dataFrame);
		}

		// Also reached when dataFrame is null and no model was trained.
		executeNextNodes(jobContext, dataFrame);

	}

	/**
	 * Values come from the node's fields, not from the fitted model. NumTrees reports maxIter, and
	 * an unset seed prints "null".
	 */
	public String getModelSummary(GBTRegressionModel model) {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();

		content.add(new StringString("Impurity", impurity));
		content.add(new StringString("CacheNodeIds", String.valueOf(cacheNodeIds)));
		content.add(new StringString("MaxBins", String.valueOf(maxBins)));
		content.add(new StringString("MaxDepth", String.valueOf(maxDepth)));
		content.add(new StringString("MaxMemoryInMB", String.valueOf(maxMemoryInMB)));
		content.add(new StringString("MinInfoGain", String.valueOf(minInfoGain)));
		content.add(new StringString("MinInstancesPerNode", String.valueOf(minInstancesPerNode)));
		content.add(new StringString("NumTrees", String.valueOf(maxIter)));
		content.add(new StringString("Seed", String.valueOf(seed)));
		content.add(new StringString("SubsamplingRate", String.valueOf(subsamplingRate)));
		content.add(new StringString("StepSize", String.valueOf(stepSize)));
		content.add(new StringString("LossType", String.valueOf(lossType)));

		outputModelSummary.contentArray = content;

		return outputModelSummary.toJSON();

	}

	/**
	 * Separates names with ", " and leaves a trailing space, so ["x","y"] becomes "x, y ". A null
	 * array returns "".
	 */
	public String outputModelFeatures() throws Exception {

		String colNames[] = SchemaUtil.getColNamesForVectorAssembler(this.dataFrame, this.featuresCol);
		String featuresColumns = "";

		if (colNames != null) {
			for (int i = 0; i < colNames.length; i++) {
				if (i == colNames.length - 1) {
					featuresColumns = featuresColumns + colNames[i] + " ";
				} else {
					featuresColumns = featuresColumns + colNames[i] + ", ";
				}
			}
		}

		return featuresColumns;
	}

	/**
	 * Writes one "name, percent" line per vector entry. Index 1 with importance 0.5 mapped to "z"
	 * gives "z, 50.0 \n". An unmapped index prints as "null".
	 */
	public String getFeaturesImportance(GBTRegressionModel model, HashMap<Integer, String> fieldMapping)
			throws Exception {

		Vector importances = model.featureImportances();
		String feature_importance = "";

		double[] array = importances.toArray();
		for (int i = 0; i < array.length; i++) {
			feature_importance = feature_importance + fieldMapping.get(i) + ", " + String.valueOf(array[i] * 100)
					+ " \n";
		}

		return feature_importance;

	}

	/**
	 * No metrics are added, so the JSON holds an empty array.
	 */
	public String getTrainMetrics() {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();

		outputModelSummary.contentArray = content;

		return outputModelSummary.toJSON();

	}

}
