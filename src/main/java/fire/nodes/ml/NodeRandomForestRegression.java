package fire.nodes.ml;

import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.output.OutputModel;
import fire.output.OutputModelSummary;
import fire.schemautil.SchemaUtil;
import fire.util.parse.ParseDouble;
import fire.util.parse.ParseInt;
import fire.workflowengine.Node;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.regression.RandomForestRegressionModel;
import org.apache.spark.ml.regression.RandomForestRegressor;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.types.StructField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node that trains a Spark RandomForestRegressor.
 */
public class NodeRandomForestRegression extends NodePredictor implements Serializable {
  
  /**
   * Used only to log the fitted model's tree dump.
   */
  private final static Logger logger = LoggerFactory.getLogger(NodeRandomForestRegression.class);
  
	/**
	 * Maximum depth of the tree (>= 0). E.g., depth 0 means 1 leaf node; depth 1
	 * means 1 internal node + 2 leaf nodes. (default = 5)
	 * 
	 */
	public int maxDepth;
	/**
	 * Criterion used for information gain calculation (case-insensitive).
	 * (default = variance)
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
	public double subsamplingRate = 1.0;
	/**
	 * specifies how often to checkpoint the cached node IDs.  E.g. 10 means that the cache will get checkpointed every 10 iterations.
   * This is only used if cacheNodeIds is true and if the checkpoint directory is set in org.apache.spark.SparkContext.
   * Must be &gt;= 1. (default = 10)
   * 
	 */
	public int checkpointInterval = 10;
	/**
	 * Maximum memory in MB allocated to histogram aggregation. If too small, then
	 * 1 node will be split per iteration, and its aggregates may exceed this size.
	 * (default = 256 MB)
	 * 
	 */
	public int maxMemoryInMB = 256;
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
	 * Tuning grids parsed into value arrays. A grid that parses to no values contributes no axis.
	 */
	public String minInfoGainGrid = null;
	public String maxBinsGrid = null;
	public String maxDepthGrid = null;
	public String numTreesGrid = null; 

	/**
	 * Constructor
	 */
	public NodeRandomForestRegression() {
	}
	
	/**
	 * Constructor.
	 * @param name node name.
	 */
	public NodeRandomForestRegression(int id, String name){
		super(id, name);
	}

	
	/**
	 * Constructor
	 * @param name node name.
	 * @param featuresCol
	 * @param labelCol
	 */
	public NodeRandomForestRegression(int id, String name, String featuresCol, String labelCol){
		super(id, name);
		this.featuresCol = featuresCol;
		this.labelCol = labelCol;
	}
	
	/**
	 * Builds the param grid from the configured grid values and passes it to the next nodes.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, RandomForestRegressor rfr) {
		// Each non-empty grid adds one axis, and build() returns their Cartesian product. For
		// example, 2 maxBins values and 4 numTrees values give 8 ParamMaps. With no axes, build()
		// returns one empty ParamMap.
		ParamGridBuilder gridBuilder = new ParamGridBuilder();
		
		double [] minInfoGainGridDouble = ParseDouble.toDoubleArray(this.minInfoGainGrid);
		if (minInfoGainGridDouble.length > 0) {
			gridBuilder.addGrid(rfr.minInfoGain(), minInfoGainGridDouble);
		}
		
		int [] maxBinsInt = ParseInt.toIntArray(this.maxBinsGrid);
		if (maxBinsInt.length > 0) {
			gridBuilder.addGrid(rfr.maxBins(), maxBinsInt);
		}
		
		int [] maxDepthInt = ParseInt.toIntArray(this.maxDepthGrid);
		if (maxDepthInt.length > 0) {
			gridBuilder.addGrid(rfr.maxDepth(), maxDepthInt);
		}
		
		int [] numTreesInt = ParseInt.toIntArray(this.numTreesGrid);
		if (numTreesInt.length > 0) {
			gridBuilder.addGrid(rfr.numTrees(), numTreesInt);
		}
		
		
		ParamMap [] paramGrid = gridBuilder.build();
		return this.passParamMapToNextNodes(jobContext, paramGrid);
	}
	
	/**
	 * Execute a node to perform its operation. 
	 * 
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception{
		// A setter runs only when the field differs from the Spark default in its doc, so defaults
		// stay with Spark.
		RandomForestRegressor rfr = new RandomForestRegressor();
		rfr.setLabelCol(this.labelCol);
		rfr.setFeaturesCol(this.featuresCol);
		// Null, empty or whitespace-only names keep Spark's default prediction column.
		if (this.predictionCol != null && this.predictionCol.trim().length()>0)
		{
			rfr.setPredictionCol(this.predictionCol);
		}
		 
		
		if (this.maxDepth != 5) {
			rfr.setMaxDepth(this.maxDepth);
		}
		// 0 is the value of an unset int field and is treated as "keep the default". Spark
		// requires maxBins >= 2.
		if (this.maxBins != 32 && this.maxBins != 0) {
			rfr.setMaxBins(this.maxBins);
		}
		if (this.impurity != null && this.impurity != "variance") {
			rfr.setImpurity(this.impurity);
		}
		// Null means Spark's default seed. Any non-null value, including 0, is applied.
		if (this.seed != null) {
			rfr.setSeed(this.seed);
		}
		if (this.minInfoGain != 0) {
			rfr.setMinInfoGain(this.minInfoGain);
		}
		// Both 1 and the unset value 0 keep Spark's default of 1.
		if (this.minInstancesPerNode != 1 && this.minInstancesPerNode != 0) {
			rfr.setMinInstancesPerNode(this.minInstancesPerNode);
		}
		if (this.featureSubsetStrategy != null && this.featureSubsetStrategy != "auto") {
			rfr.setFeatureSubsetStrategy(this.featureSubsetStrategy);
		}
		if (this.numTrees != 20) {
			rfr.setNumTrees(this.numTrees);
		}
		if (this.subsamplingRate != 1.0) {
			rfr.setSubsamplingRate(this.subsamplingRate);
		}
		if (this.checkpointInterval != 10) {
			rfr.setCheckpointInterval(this.checkpointInterval);
		}
		if (this.maxMemoryInMB != 256) {
			rfr.setMaxMemoryInMB(this.maxMemoryInMB);
		}
		if (this.cacheNodeIds) {
			rfr.setCacheNodeIds(this.cacheNodeIds);  // default is false
		}
		
		// All three hand-offs run before the test, so each downstream consumer gets its object
		// even if another already accepted one.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, rfr);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, rfr);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, rfr);
		
		// If any hand-off was consumed, no model is fitted here. The data frame is just forwarded
		// and the next nodes execute.
		if (passedToPipeline || passedEstimator || passedParamMap) {
			this.passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		} else {
			// With no data frame nothing is trained or published, but the next nodes still run.
			if (dataFrame != null) {
				
				// fieldMapping maps feature-vector indices to column names for labelling
				// importances.
				StructField field = SchemaUtil.getStructField(dataFrame, this.featuresCol);
				HashMap<Integer, String> fieldMapping = SchemaUtil.getColumnMapping(field);
				
				// The timing brackets fit() only.
				ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
				modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
				RandomForestRegressionModel rfrmodel = rfr.fit(dataFrame);
				modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
				
				// The full tree dump is logged at info level. Its size grows with numTrees and
				// maxDepth.
				String debugString = rfrmodel.toDebugString();
				logger.info(debugString);
				
				jobContext.workflowctx().outRandomForestRegressionModel(this, rfrmodel, fieldMapping);
				
				// This call must come before the output is built, because the output copies the
				// uuid and type from the returned model.
				FireMLModel fireMLModel = this.passSparkMLModelToNextNodes(jobContext, rfrmodel);
				
				OutputModel outputModel = new OutputModel();
				outputModel.algorithm ="Spark RandomForestRegression";
				outputModel.model_path ="";
				outputModel.category ="Regression";
				outputModel.features = outputModelFeatures(jobContext);
				outputModel.model_summary = getModelSummary(rfrmodel);
				outputModel.model_uuid = fireMLModel.uuid;
				outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
				outputModel.features_importance = getFeaturesImportance(rfrmodel, fieldMapping, jobContext);
				outputModel.train_metrics = getTrainMetrics();
				outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
				outputModel.title = "Random Forest Regression Model";
				outputModel.description = "Add description";
				
				jobContext.workflowctx().outModel(this, outputModel);
				
				this.passDataFrameToNextNodes(jobContext, dataFrame);
			}
			this.executeNextNodes(jobContext, dataFrame);
		}
	}
	
	/**
	 * Reads parameters back from the fitted model, so the summary reports effective values,
	 * including untouched Spark defaults.
	 */
	public String getModelSummary(RandomForestRegressionModel model) {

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
	 * When a PCA node precedes this one, feature names are generated as PCA1..PCAk instead of
	 * being read from the schema. For example, k = 3 gives "PCA1, PCA2, PCA3 ". The output ends
	 * with a trailing space after the last name.
	 */
	public String outputModelFeatures(JobContext jobContext) throws Exception {
		int pcaK = pcaKInWorkflow(jobContext);
		String[] colNames = new String[0];
		if(pcaK != -1) {
			colNames = new String[pcaK];
			for(int i=1; i<=pcaK;i++) {
				 colNames[i-1] = "PCA"+i;
			}
		}else {
			colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, this.featuresCol);
		}
		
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
	 * Produces one line per feature, with the importance scaled to a percentage. With PCA upstream
	 * the label is "PCA" + (i+1), followed by " , ". Otherwise the label comes from fieldMapping,
	 * and a missing index prints "null".
	 */
	public String getFeaturesImportance(RandomForestRegressionModel model, HashMap<Integer, String> fieldMapping, JobContext jobContext) throws Exception {
		Vector featureImportances = model.featureImportances();
		String feature_importance = "";
		int pcaK = pcaKInWorkflow(jobContext);
		double[] array = featureImportances.toArray();
		for (int i = 0; i < array.length; i++) {
			if (pcaK != -1) {
				feature_importance += "PCA"+(i+1) + " , " + String.valueOf(array[i] * 100) + " \n";
			}
			else {
				feature_importance += fieldMapping.get(i) + ", " + String.valueOf(array[i] * 100) + " \n";
			}
			
		}
		return feature_importance;
	}
	
	public String getTrainMetrics() {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();
		outputModelSummary.contentArray = content;
		return outputModelSummary.toJSON();
	}
	
	// Returns k of the last PCA node before this node in the workflow, or -1 if there is none.
	private int pcaKInWorkflow(JobContext jobContext) {
		// Scans every node up to this one. A later PCA node overwrites an earlier one's k, so the
		// last PCA node wins. Matching is on the exact name "PCA", and any match is cast to
		// NodePCA.
		ArrayList<Node> parentNodes = jobContext.workflow.getAllNodesInWorkflowTillNode(this);
		int pcaK = -1;
		for(Node node:parentNodes) {
			System.out.println(node.name);
			if(node.name.equals("PCA")) {
				NodePCA pca = (NodePCA)node;
				 pcaK = pca.k;
			}
		}
		return pcaK;
	}
}
