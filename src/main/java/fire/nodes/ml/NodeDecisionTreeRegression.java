/*
 * Configures a Spark decision tree regressor from this node's public fields and either passes it
 * downstream or trains it here. execute offers the estimator as a pipeline stage, as an estimator,
 * and as a parameter grid built by passParamMapToNextNodes. If none of these offers returns true
 * and a dataFrame is present, it fits the model, times the fit, and publishes an OutputModel. That
 * OutputModel holds the parameter summary, the feature column list, scaled feature importances and
 * an empty metrics block. The inherited dataFrame is read by execute and by the feature helpers
 * alike.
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
import org.apache.spark.ml.regression.DecisionTreeRegressionModel;
import org.apache.spark.ml.regression.DecisionTreeRegressor;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.types.StructField;

public class NodeDecisionTreeRegression  extends NodePredictor implements Serializable {
	private static final long serialVersionUID = 1L;

	// Parameters
	public int  maxDepth;
	public int maxBins;
	public String impurity;
	public double minInfoGain;
	public int minInstancesPerNode;
	public Long seed;
	public int checkpointInterval;
	public int maxMemoryInMB;
	public boolean cacheNodeIds;

	// Grid values used to build the parameter grid for tuning
	public String minInfoGainGrid = null;
		
	public String maxBinsGrid = null;
	
	public String maxDepthGrid = null;


	public NodeDecisionTreeRegression() { }

	public NodeDecisionTreeRegression(int id, String name) {
		super(id, name);
	}
	
	/**
	 * Each grid string that parses to a non-empty array adds one axis for its parameter on this
	 * regressor. The true/false result of the inherited overload is returned to execute.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, DecisionTreeRegressor tr)
	{
		ParamGridBuilder gridBuilder = new ParamGridBuilder(); 
		

		//Build the parameter grid for minInfoGain
		double [] minInfoGainGridDouble = ParseDouble.toDoubleArray(this.minInfoGainGrid ); 
		if(minInfoGainGridDouble.length > 0)
			gridBuilder.addGrid(tr.minInfoGain(), minInfoGainGridDouble);
		
	
		int [] maxBinsInt = ParseInt.toIntArray(this.maxBinsGrid ); 
		if(maxBinsInt.length > 0)
			gridBuilder.addGrid(tr.maxBins(), maxBinsInt);
	
	
		int [] maxDepthInt = ParseInt.toIntArray(this.maxDepthGrid ); 
		if(maxDepthInt.length > 0)
				gridBuilder.addGrid(tr.maxDepth(), maxDepthInt);

		// The maps form the cross product of the axes: three maxBins values and two maxDepth
		// values yield 3 × 2 = 6 maps. No axes yield one empty map.
		ParamMap[] paramGrid = gridBuilder.build();
		
		return passParamMapToNextNodes(jobContext, paramGrid);

		
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
	
		// Create and configure the decision tree regressor
		DecisionTreeRegressor dtr = new DecisionTreeRegressor();		
				
		dtr.setFeaturesCol(this.featuresCol);
		dtr.setLabelCol(this.labelCol);
		if(predictionCol != null && predictionCol.trim().length() > 0)
			dtr.setPredictionCol(this.predictionCol);

		// Optional values, only set when they differ from the defaults
		if(this.maxDepth != 5)
		{
			// An int field never filled in is 0, which is not 5, so it reaches Spark as depth 0.
			// Callers must set all numeric fields.
			dtr.setMaxDepth(this.maxDepth);
		}
		if( this.maxBins != 32)
		{
			dtr.setMaxBins(this.maxBins);
		}
		// Variance is the regressor's default impurity, so only other names are set.
		if( this.impurity != null && !this.impurity.equals("variance"))
		{
			dtr.setImpurity(this.impurity);
		}
		// Unlike the classifier, a seed of 0 is treated like null here. Seed 0 keeps Spark's seed,
		// while seed 7 is set.
		if( this.seed != null && this.seed != 0)
		{
			dtr.setSeed(this.seed);
		}
		if( this.minInfoGain != 0.0)
		{
			dtr.setMinInfoGain(this.minInfoGain);
		}
		if( this.minInstancesPerNode != 1)
		{
			dtr.setMinInstancesPerNode(this.minInstancesPerNode);
		}
		if( this.checkpointInterval != 10)
		{
			dtr.setCheckpointInterval(this.checkpointInterval);
		}
		if( this.maxMemoryInMB != 256)
		{
			dtr.setMaxMemoryInMB(this.maxMemoryInMB);
		}
		// false matches Spark's default, so only true is applied.
		if( this.cacheNodeIds )
		{
			dtr.setCacheNodeIds(this.cacheNodeIds);
		}
				
		
		// The three offers run in sequence regardless of each other's result. Any true result
		// moves execution down the first branch.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext,  dtr);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext,  dtr);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, dtr);
		
		if(passedToPipeline || passedEstimator || passedParamMap)
		{
			// Training is deferred to downstream nodes; this call both forwards the data and runs
			// them.
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
		else
		{
			//If we have a dataFrame, we calculate features importance and training metrics
			if(dataFrame != null){
				
				// Builds the feature index → column name mapping from the metadata on featuresCol.
				// The index order must match the model's importance vector.
				StructField field = SchemaUtil.getStructField(dataFrame , featuresCol);
				HashMap<Integer, String> fieldMapping = SchemaUtil.getColumnMapping(field);
				
				ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
				// Wall-clock milliseconds bracket only the call to fit.
				modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
				
				DecisionTreeRegressionModel dtrmodel = dtr.fit(dataFrame);
				
				modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
				
				//Passing sparkML to workflow context. 
				
				FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext,  dtrmodel);
				
				OutputModel outputModel = new OutputModel();
				outputModel.algorithm = "Spark DecisionTreeRegression";
				outputModel.model_path = ""; 
				outputModel.category = "Regression";
				outputModel.features = outputModelFeatures();
				outputModel.model_summary = getModelSummary(dtrmodel);
				// Relies on the FireMLModel returned by passSparkMLModelToNextNodes, so that call
				// has to come first.
				outputModel.model_uuid = fireMLModel.uuid;
				outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
				
				outputModel.features_importance = getFeaturesImportance(dtrmodel, fieldMapping);
				outputModel.train_metrics = getTrainMetrics();
				outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
				outputModel.title = "Decision Tree Regression Model";
				outputModel.description = "Add description";
				
				jobContext.workflowctx().outModel(this, outputModel);
				
				// Pass the dataframe to the next linked models
				passDataFrameToNextNodes(jobContext, dataFrame); 

			}
			
			//Each Node has to call the following line to execute the execute() method of the next nodes specified in the object
			executeNextNodes(jobContext, dataFrame);
		}
	}
	
	
	
	/**
	 * Reads the settings back from the trained model, so values skipped in execute appear as Spark
	 * defaults. Returns them as a JSON array of label/value pairs.
	 */
	public String getModelSummary(DecisionTreeRegressionModel model) {
		
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		
		ArrayList<StringString> content = new ArrayList<StringString>();
		content.add(new StringString("Impurity", model.getImpurity()));
		content.add(new StringString("CacheNodeIds", String.valueOf(model.getCacheNodeIds())));
		content.add(new StringString("MaxBins", String.valueOf(model.getMaxBins())));
		content.add(new StringString("MaxDepth", String.valueOf(model.getMaxDepth())));
		content.add(new StringString("MaxMemoryInMB", String.valueOf(model.getMaxMemoryInMB())));
		content.add(new StringString("MinInfoGain", String.valueOf(model.getMinInfoGain())));
		content.add(new StringString("MinInstancesPerNode", String.valueOf(model.getMinInstancesPerNode())));
		content.add(new StringString("Seed", String.valueOf(model.getSeed())));
		content.add(new StringString("LabelCol", String.valueOf(model.getLabelCol())));
		
		outputModelSummary.contentArray = content;
		
		return outputModelSummary.toJSON();
	}
	
	/**
	 * Joins the assembler's input column names with ", " and ends with a space: ["x","y"] gives
	 * "x, y ". A null name array yields "".
	 */
	public String outputModelFeatures() throws Exception{
		String [] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame , this.featuresCol);
		String featuresColumns = "";
		if (colNames != null) {
			for (int i=0; i<colNames.length; i++) 
				if(i == colNames.length-1){
					featuresColumns += colNames[i] + " ";
				}else {
					featuresColumns += colNames[i] + ", ";				}
		}

		return featuresColumns;
	}
	
	/**
	 * Builds one line per feature: name, importance × 100, newline. Importance 0.4 for index 0
	 * mapped to "age" gives "age, 40.0 \n". An unmapped index prints as "null".
	 */
	public String getFeaturesImportance(DecisionTreeRegressionModel model, HashMap<Integer, String> fieldMapping) throws Exception {
		Vector importances =  model.featureImportances();
		String feature_importance = "";
		double [] values = importances.toArray();
		for (int i=0; i<values.length; i++) 
			feature_importance += fieldMapping.get(i) + ", " +  String.valueOf(values[i] * 100.0) +" \n";
		
		return feature_importance;

	}

	/**
	 * Returns an array summary with no entries, because no training metrics are computed.
	 */
	public String getTrainMetrics() {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		
		ArrayList<StringString> content = new ArrayList<StringString>();

		outputModelSummary.contentArray = content;
		
		return outputModelSummary.toJSON();
	}
	

	
}
