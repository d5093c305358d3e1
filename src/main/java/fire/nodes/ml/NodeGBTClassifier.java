/*
 * Builds a Spark gradient-boosted tree classifier from this node's public fields, then either
 * hands the unfitted estimator to following nodes or fits it here and reports the result. execute
 * configures the GBTClassifier and offers it to the following nodes three ways: as a pipeline
 * stage, as an estimator and as a parameter grid. If any of those is taken, the dataframe is
 * forwarded and nothing is trained. Otherwise, when a dataframe is present, the fit is timed and
 * the fitted model is passed on. An OutputModel is then assembled from the summary, feature-name
 * and feature-importance helpers and published. The helpers read the node's fields and dataFrame,
 * so they rely on the state execute works with.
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

import org.apache.spark.ml.classification.GBTClassificationModel;
import org.apache.spark.ml.classification.GBTClassifier;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.types.StructField;

public class NodeGBTClassifier extends NodePredictor implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Tree and boosting settings. execute copies each one onto the estimator only when it differs
	 * from the value tested there.
	 */
	public int maxDepth;
	public String impurity;
	public int maxBins;
	public Long seed;
	public double minInfoGain;
	public int minInstancesPerNode;
	public double subsamplingRate;
	public String lossType;
	public double stepSize;
	public int maxIter;
	public int checkpointInterval;
	public int maxMemoryInMB;
	public boolean cacheNodeIds;

	// Cross Validation
	public String minInfoGainGrid = null;
	/**
	 * Candidate values for cross-validation, parsed by ParseDouble or ParseInt; a parameter whose
	 * parsed array is empty is left out of the grid.
	 */
	public String maxBinsGrid = null;
	public String maxDepthGrid = null;
	public String maxIterGrid = null;

	public NodeGBTClassifier() {
		// no arg
	}

	public NodeGBTClassifier(int id, String name) {
		super(id, name);
	}

	/**
	 * Adds a grid axis only for parameters with at least one parsed value. ParamGridBuilder then
	 * builds the Cartesian product, so 2 maxDepth values and 3 maxIter values give 6 ParamMaps,
	 * and no values at all give one empty ParamMap. The result is whatever the ParamMap[] overload
	 * reports, which execute treats as a successful handoff.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, GBTClassifier gc) {
		ParamGridBuilder gridBuilder = new ParamGridBuilder();

		double minInfoGainGridDouble[] = ParseDouble.toDoubleArray(minInfoGainGrid);
		if (minInfoGainGridDouble.length > 0) {
			gridBuilder.addGrid(gc.minInfoGain(), minInfoGainGridDouble);
		}

		int maxBinsInt[] = ParseInt.toIntArray(maxBinsGrid);
		if (maxBinsInt.length > 0) {
			gridBuilder.addGrid(gc.maxBins(), maxBinsInt);
		}

		int maxDepthInt[] = ParseInt.toIntArray(maxDepthGrid);
		if (maxDepthInt.length > 0) {
			gridBuilder.addGrid(gc.maxDepth(), maxDepthInt);
		}

		int maxIterInt[] = ParseInt.toIntArray(maxIterGrid);
		if (maxIterInt.length > 0) {
			gridBuilder.addGrid(gc.maxIter(), maxIterInt);
		}

		ParamMap paramGrid[] = gridBuilder.build();
		return passParamMapToNextNodes(jobContext, paramGrid);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		GBTClassifier gbtc = new GBTClassifier();
		gbtc.setLabelCol(this.labelCol);
		gbtc.setFeaturesCol(this.featuresCol);

		// The numbers compared here match Spark's GBT defaults, so skipping the setter leaves the
		// same effective value on the estimator.
		if (this.maxDepth != 5) {
			gbtc.setMaxDepth(this.maxDepth);
		}
		if (this.maxBins != 32) {
			gbtc.setMaxBins(this.maxBins);
		}
		if (this.impurity != "gini") {
			gbtc.setImpurity(this.impurity);
		}
		if (this.maxIter != 20) {
			gbtc.setMaxIter(this.maxIter);
		}
		if (this.stepSize != 0.1) {
			gbtc.setStepSize(this.stepSize);
		}
		if (this.lossType != "logistic" && this.lossType != null && this.lossType.trim().length() > 0) {
			gbtc.setLossType(this.lossType);
		}
		if (this.minInfoGain != 0.0) {
			gbtc.setMinInfoGain(this.minInfoGain);
		}
		// Zero, the value of an int field that was never set, is skipped as well, so the estimator
		// keeps its own minimum of 1.
		if (this.minInstancesPerNode != 1 && this.minInstancesPerNode != 0) {
			gbtc.setMinInstancesPerNode(this.minInstancesPerNode);
		}
		// A null or zero seed leaves the estimator's own seed in place.
		if (this.seed != null && this.seed != 0) {
			gbtc.setSeed(this.seed);
		}
		// A blank predictionCol keeps the estimator's default output column.
		if (this.predictionCol != null && this.predictionCol.trim().length() > 0) {
			gbtc.setPredictionCol(this.predictionCol);
		}
		if (this.subsamplingRate != 1.0) {
			gbtc.setSubsamplingRate(this.subsamplingRate);
		}
		if (this.checkpointInterval != 10) {
			gbtc.setCheckpointInterval(this.checkpointInterval);
		}
		if (this.maxMemoryInMB != 256) {
			gbtc.setMaxMemoryInMB(this.maxMemoryInMB);
		}
		// Only true is pushed, because false is already the estimator's default.
		if (this.cacheNodeIds) {
			gbtc.setCacheNodeIds(this.cacheNodeIds);
		}

		// Each offer is a separate statement, so all three kinds of next node receive the
		// estimator before the result is checked.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, gbtc);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, gbtc);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, gbtc);

		// Once the estimator has been handed off, training is left to downstream nodes; the early
		// return also skips executeNextNodes below.
		if (passedToPipeline || passedEstimator || passedParamMap) {
			passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
			return;
		}

		if (this.dataFrame != null) {

			// The start and end timestamps bracket only the fit call, so schema lookups and
			// reporting are not counted.
			ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
			modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
			GBTClassificationModel gbtModel = gbtc.fit(dataFrame);
			modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
			// getFeaturesImportance looks names up in this mapping by feature-vector index.
			StructField field = SchemaUtil.getStructField(this.dataFrame, this.featuresCol);
			HashMap<Integer, String> fieldMapping = SchemaUtil.getColumnMapping(field);

			// The wrapper returned here supplies the uuid and type recorded in the output model.
			FireMLModel fireMLModel = this.passSparkMLModelToNextNodes(jobContext, gbtModel);

			OutputModel outputModel = new OutputModel();
			outputModel.algorithm = "Spark GBTClassifier";
			outputModel.model_path = "";
			outputModel.category = "Classification";
			outputModel.features = outputModelFeatures();
			outputModel.model_summary = getModelSummary(gbtModel);
			outputModel.model_uuid = fireMLModel.uuid;
			outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
			outputModel.features_importance = getFeaturesImportance(gbtModel, fieldMapping);
			outputModel.train_metrics = getTrainMetrics();
			outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
			outputModel.title = "GBT Classifier Model";
			outputModel.description = "Add description";

			// The model report is published first, and then the dataframe is passed along.
			jobContext.workflowctx().outModel(this, outputModel);
			this.passDataFrameToNextNodes(jobContext, this.dataFrame);

		}

		// Runs after training, and also when dataFrame is null, in which case nothing was trained.
		executeNextNodes(jobContext, this.dataFrame);
	}

	/**
	 * Reports the node's configured fields, not values read back from the model. A null seed
	 * therefore appears as "null", and NumTrees shows maxIter.
	 */
	public String getModelSummary(GBTClassificationModel model) {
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
	 * Joins the assembled column names with ", " and ends with a space, so ["a","b","c"] gives "a,
	 * b, c ". A null array gives "".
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
	 * Emits one line per importance entry as "name, percent". An importance of 0.25 at index 0
	 * mapped to "age" gives "age, 25.0 \n". An index with no mapping prints "null" as its name.
	 */
	public String getFeaturesImportance(GBTClassificationModel model, HashMap<Integer, String> fieldMapping)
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
	 * The content list stays empty, so the JSON carries no metric entries.
	 */
	public String getTrainMetrics() {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();

		outputModelSummary.contentArray = content;

		return outputModelSummary.toJSON();
	}

}
