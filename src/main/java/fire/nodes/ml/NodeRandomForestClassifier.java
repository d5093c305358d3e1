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

import org.apache.spark.ml.classification.RandomForestClassificationModel;
import org.apache.spark.ml.classification.RandomForestClassifier;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.types.StructField;

/**
 * Workflow node that configures a Spark RandomForestClassifier. It either hands the estimator
 * downstream as a pipeline stage, an estimator or a param grid, or fits it on the incoming data
 * frame and publishes the fitted model and its summary.
 */
public class NodeRandomForestClassifier extends NodePredictor implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Column name for predicted class conditional probabilities. Note: Not all
	 * models output well-calibrated probability estimates! These probabilities
	 * should be treated as confidences, not precise probabilities.
	 */
	public String probabilityCol;
	
	/**
	 * field in "predictions" which gives the prediction of each class. See
	 * param probabilityCol.
	 */
	public String rawPredictionCol;
	/**
	 * Maximum depth of the tree (>= 0). E.g., depth 0 means 1 leaf node; depth 1
	 * means 1 internal node + 2 leaf nodes. (default = 5)
	 * 
	 */
	public int maxDepth;
	/**
	 * Criterion used for information gain calculation (case-insensitive). Supported
	 * options: entropy, gini (default = gini)
	 * 
	 */
	public String impurity;
	/**
	 * Maximum number of bins used for discretizing continuous features and for
	 * choosing how to split on features at each node. More bins give higher
	 * granularity. Must be >= 2 and >= number of categories in any categorical
	 * feature (default = 32).
	 * 
	 */
	public int maxBins;
	/**
	 * random seed (default = this.getClass().getName().hashCode().toLong).
	 * 
	 */
	public Long seed;
	/**
	 * Minimum information gain for a split to be considered at a tree node. Should
	 * be >= 0.0. (default = 0.0) 
	 * 
	 */
	public double minInfoGain;
	/**
	 * Minimum number of instances each child must have after split. If a split
	 * causes the left or right child to have fewer than minInstancesPerNode, the
	 * split will be discarded as invalid. Should be >= 1. (default = 1)
	 * 
	 */
	public int minInstancesPerNode;
	/**
	 * Number of features to use as candidates for splitting at each tree node. The
	 * number of features to consider for splits at each node. Supported options: -
	 * "auto": Choose automatically for task: If numTrees == 1, set to "all." If
	 * numTrees > 1 (forest), set to "sqrt" for classification and to "onethird" for
	 * regression. - "all": use all features - "onethird": use 1/3 of the features -
	 * "sqrt": use sqrt(number of features) - "log2": use log2(number of features) -
	 * "n": when n is in the range (0, 1.0], use n * number of features. When n is
	 * in the range (1, number of features), use n features. (default = "auto")
	 * 
	 */
	public String featureSubsetStrategy;
	/**
	 * Number of trees to train (>= 1). If 1, then no bootstrapping is used. If > 1,
	 * then bootstrapping is done. (default = 20)
	 * 
	 */
	public int numTrees;
	/**
	 * Fraction of the training data used for learning each decision tree, in range
	 * (0, 1]. (default = 1.0)
	 * 
	 */
	public double subsamplingRate;
	/**
	 * specifies how often to checkpoint the cached node IDs.  E.g. 10 means that the cache will get checkpointed every 10 iterations.
   * This is only used if cacheNodeIds is true and if the checkpoint directory is set in org.apache.spark.SparkContext.
   * Must be &gt;= 1. (default = 10)
   * 
	 */
	public int checkpointInterval;
	/**
	 * Maximum memory in MB allocated to histogram aggregation. If too small, then
	 * 1 node will be split per iteration, and its aggregates may exceed this size.
	 * (default = 256 MB)
	 * 
	 */
	public int maxMemoryInMB;
	/**
	 * If false, the algorithm will pass trees to executors to match instances with
	 * nodes. If true, the algorithm will cache node IDs for each instance. Caching
	 * can speed up training of deeper trees. Users can set how often should the
	 * cache be checkpointed or disable it by setting checkpointInterval. (default =
	 * false)
	 * 
	 */
	public boolean cacheNodeIds;
	
	/**
	 * Grid strings for tuning. Each is parsed into an array of values. A grid that parses to no
	 * values adds no axis for its parameter.
	 */
	public String minInfoGainGrid = null;
	public String maxBinsGrid = null;
	public String maxDepthGrid = null;
	public String numTreesGrid = null; 

	/**
	 * Constructor
	 */
	public NodeRandomForestClassifier() {
	}
	
	/**
	 * Constructor.
	 * @param name node name.
	 */
	public NodeRandomForestClassifier(int id, String name){
	}

	/**
	 * Constructor
	 * @param name node name.
	 * @param featuresCol
	 * @param labelCol
	 */
	public NodeRandomForestClassifier(int id, String name, String featuresCol, String labelCol){
		super(id, name);
		this.featuresCol = featuresCol;
		this.labelCol = labelCol;
	}
	
	/**
	 * Builds the param grid from the configured grid values and passes it to the next nodes.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, RandomForestClassifier rfc) {
		// Each non-empty grid adds one axis, and build() returns the Cartesian product. For
		// example, 2 minInfoGain values and 3 maxDepth values give 6 ParamMaps. With no axes,
		// build() returns a single empty ParamMap.
		ParamGridBuilder gridBuilder = new ParamGridBuilder();
		
		double [] minInfoGainGridDouble = ParseDouble.toDoubleArray(this.minInfoGainGrid);
		if (minInfoGainGridDouble.length > 0) {
			gridBuilder.addGrid(rfc.minInfoGain(), minInfoGainGridDouble);
		}
		
		int [] maxBinsInt = ParseInt.toIntArray(this.maxBinsGrid);
		if (maxBinsInt.length > 0) {
			gridBuilder.addGrid(rfc.maxBins(), maxBinsInt);
		}
		
		int [] maxDepthInt = ParseInt.toIntArray(this.maxDepthGrid);
		if (maxDepthInt.length > 0) {
			gridBuilder.addGrid(rfc.maxDepth(), maxDepthInt);
		}
		
		int [] numTreesInt = ParseInt.toIntArray(this.numTreesGrid);
		if (numTreesInt.length > 0) {
			gridBuilder.addGrid(rfc.numTrees(), numTreesInt);
		}
		
		
		ParamMap [] paramGrid = gridBuilder.build();
		// The returned flag tells execute whether a downstream node took the grid. If so, execute
		// skips local training.
		return this.passParamMapToNextNodes(jobContext, paramGrid);
	}
	
	/**
	 * Execute a node to perform its operation. 
	 * 
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception{
		// A setter is called only when the field differs from the Spark default named in its doc.
		// Otherwise the estimator keeps Spark's own default.
		RandomForestClassifier rfc = new RandomForestClassifier();
		rfc.setLabelCol(this.labelCol);
		rfc.setFeaturesCol(this.featuresCol);
		if (this.maxDepth != 5) {
			rfc.setMaxDepth(this.maxDepth);
		}
		// 0 is the value of an unset int field, so it also keeps the default. Spark requires
		// maxBins >= 2.
		if (this.maxBins != 32 && this.maxBins != 0) {
			rfc.setMaxBins(this.maxBins);
		}
		if (this.impurity != null && this.impurity != "gini") {
			rfc.setImpurity(this.impurity);
		}
		if (this.minInfoGain != 0) {
			rfc.setMinInfoGain(this.minInfoGain);
		}
		// Both 0 (unset) and 1 leave Spark's default of 1 in place.
		if (this.minInstancesPerNode != 0 && this.minInstancesPerNode != 1) {
			rfc.setMinInstancesPerNode(this.minInstancesPerNode);
		}
		// The seed is boxed so that null means Spark's default seed. Any non-null value, including
		// 0, is applied.
		if (this.seed != null) {
			rfc.setSeed(this.seed);
		}
		// Null, empty or whitespace-only column names keep Spark's default output column names.
		if (this.predictionCol != null && this.predictionCol.trim().length()>0)
		{
			rfc.setPredictionCol(this.predictionCol);
		}
		if (this.probabilityCol != null && this.probabilityCol.trim().length()>0)
		{
			rfc.setProbabilityCol(this.probabilityCol);
		}
		if (this.rawPredictionCol != null && this.rawPredictionCol.trim().length()>0)
		{
			rfc.setRawPredictionCol(this.rawPredictionCol);
		}
		if (this.featureSubsetStrategy != null && this.featureSubsetStrategy != "auto") {
			rfc.setFeatureSubsetStrategy(this.featureSubsetStrategy);
		}
		if (this.numTrees != 20) {
			rfc.setNumTrees(this.numTrees);
		}
		if (this.subsamplingRate != 1.0) {
			rfc.setSubsamplingRate(this.subsamplingRate);
		}
		if (this.checkpointInterval != 10) {
			rfc.setCheckpointInterval(this.checkpointInterval);
		}
		if (this.maxMemoryInMB != 256) {
			rfc.setMaxMemoryInMB(this.maxMemoryInMB);
		}
		if (this.cacheNodeIds) {
			rfc.setCacheNodeIds(this.cacheNodeIds);  // default is false
		}
		// All three hand-offs are evaluated before the test, so each one runs even when an earlier
		// one succeeds.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, rfc);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, rfc);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, rfc);
		
		// If any downstream node consumed the estimator or grid, nothing is fitted here. The data
		// frame is only forwarded and the next nodes run.
		if (passedToPipeline || passedEstimator || passedParamMap) {
			this.passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		} else {
			// Without an input data frame nothing is trained or published, but the next nodes
			// still execute.
			if (dataFrame != null) {
				
				// fieldMapping is keyed by feature-vector index and gives the name used to label
				// each feature importance.
				StructField field = SchemaUtil.getStructField(dataFrame, this.featuresCol);
				HashMap<Integer, String> fieldMapping = SchemaUtil.getColumnMapping(field);
				
				// The measured time covers only fit(), not the output assembly that follows.
				ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
				modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
				RandomForestClassificationModel rfcmodel = rfc.fit(dataFrame);
				modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());

				// The model must be passed downstream before the output is built, because the
				// output takes its uuid and type from the result.
				FireMLModel fireMLModel = this.passSparkMLModelToNextNodes(jobContext, rfcmodel);
				
				OutputModel outputModel = new OutputModel();
				outputModel.algorithm ="Spark RandomForestClassifier";
				outputModel.model_path ="";
				outputModel.category ="Classification";
				outputModel.features = outputModelFeatures();
				outputModel.model_summary = getModelSummary(rfcmodel);
				outputModel.model_uuid = fireMLModel.uuid;
				outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
				outputModel.features_importance = getFeaturesImportance(rfcmodel, fieldMapping);
				outputModel.train_metrics = getTrainMetrics();
				outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
				outputModel.title = "Random Forest Classifier";
				outputModel.description = "Add description";

				jobContext.workflowctx().outModel(this, outputModel);
				jobContext.workflowctx().outRandomForestClassificationModel(this, rfcmodel, fieldMapping);
				
				this.passDataFrameToNextNodes(jobContext, dataFrame);
			}
			this.executeNextNodes(jobContext, dataFrame);
		}
	}

	/**
	 * Values are read back from the fitted model, so the summary shows effective settings,
	 * including Spark defaults that execute never set.
	 */
	public String getModelSummary(RandomForestClassificationModel model) {

		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";

		ArrayList<StringString> content = new ArrayList<StringString>();
		content.add(new StringString("FeatureSubsetStrategy", model.getFeatureSubsetStrategy()));
		content.add(new StringString("Impurity", model.getImpurity()));
		content.add(new StringString("CacheNodeIds", String.valueOf(model.getCacheNodeIds())));
		content.add(new StringString("MaxBins", String.valueOf(model.getMaxBins())));
		content.add(new StringString("MaxDepth", String.valueOf(model.getMaxDepth())));
		content.add(new StringString("MaxMemoryInMB", String.valueOf(model.getMaxMemoryInMB())));
		content.add(new StringString("MinInfoGain", String.valueOf(model.getMinInfoGain())));
		content.add(new StringString("MinInstancesPerNode", String.valueOf(model.getMinInstancesPerNode())));
		content.add(new StringString("NumTrees", String.valueOf(model.getNumTrees())));
		content.add(new StringString("Seed", String.valueOf(model.getSeed())));
		content.add(new StringString("SubsamplingRate", String.valueOf(model.getSubsamplingRate())));
		content.add(new StringString("LabelCol", String.valueOf(model.getLabelCol())));

		outputModelSummary.contentArray = content;
		return outputModelSummary.toJSON();
	}
	
	/**
	 * Joins the feature column names with ", " and ends with a trailing space. For example,
	 * {"a","b"} gives "a, b ". A null name array gives an empty string.
	 */
	public String outputModelFeatures() throws Exception {
		String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, this.featuresCol);
		String featuresColumns = "";
		if (colNames != null) {
			for (int i = 0; i < colNames.length; i++) {
				if (i == colNames.length - 1)
					featuresColumns += colNames[i] + " ";
				else
					featuresColumns += colNames[i] + ", ";
			}
		}
		return featuresColumns;
	}
	
	/**
	 * Produces one line per feature: the name, then the importance as a percentage. For example,
	 * 0.25 at index 0 mapped to "age" gives "age, 25.0 \n". An index missing from fieldMapping
	 * prints as "null".
	 */
	public String getFeaturesImportance(RandomForestClassificationModel model, HashMap<Integer, String> fieldMapping) throws Exception {
		Vector featureImportances = model.featureImportances();
		String feature_importance = "";
		double[] array = featureImportances.toArray();
		for (int i = 0; i < array.length; i++) {
			feature_importance += fieldMapping.get(i) + ", " + String.valueOf(array[i] * 100) + " \n";
		}
		return feature_importance;
	}
	
	/**
	 * Training metrics are always reported as an empty array summary.
	 */
	public String getTrainMetrics() {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();
		outputModelSummary.contentArray = content;
		return outputModelSummary.toJSON();
	}
}
