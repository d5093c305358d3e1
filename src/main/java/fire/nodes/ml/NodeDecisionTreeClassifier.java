/*
 * Configures a Spark decision tree classifier from this node's public fields, then either hands it
 * to downstream nodes or trains it here. execute builds the estimator and offers it three ways: as
 * a pipeline stage, as an estimator, and as a tuning grid through passParamMapToNextNodes. If any
 * offer returns true, the node only forwards its dataFrame and triggers the next nodes. Otherwise
 * it fits on the dataFrame, times the fit, records an OutputModel assembled by the helper methods,
 * and runs the next nodes. The inherited dataFrame is the state that execute and the helpers
 * share.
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

import org.apache.spark.ml.classification.DecisionTreeClassificationModel;
import org.apache.spark.ml.classification.DecisionTreeClassifier;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.types.StructField;

public class NodeDecisionTreeClassifier extends NodePredictor implements Serializable {

	private static final long serialVersionUID = 1L;

	// Parameters
	public String probabilityCol;
	public String rawPredictionCol;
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


	public NodeDecisionTreeClassifier() { }

	public NodeDecisionTreeClassifier(int id, String name) {
		super(id, name);
	}
	
	/**
	 * Adds one grid axis for each of minInfoGain, maxBins and maxDepth whose string parses to a
	 * non-empty array. The resulting maps are handed to the inherited overload, whose boolean
	 * result tells execute whether a downstream consumer took them.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, DecisionTreeClassifier tc)
	{
		ParamGridBuilder gridBuilder = new ParamGridBuilder(); 
		

		//Build the parameter grid for minInfoGain
		double [] minInfoGainGridDouble = ParseDouble.toDoubleArray(this.minInfoGainGrid ); 
		if(minInfoGainGridDouble.length > 0)
			gridBuilder.addGrid(tc.minInfoGain(), minInfoGainGridDouble);
		
	
		int [] maxBinsInt = ParseInt.toIntArray(this.maxBinsGrid ); 
		if(maxBinsInt.length > 0)
			gridBuilder.addGrid(tc.maxBins(), maxBinsInt);

		int [] maxDepthInt = ParseInt.toIntArray(this.maxDepthGrid ); 
		if(maxDepthInt.length > 0)
			gridBuilder.addGrid(tc.maxDepth(), maxDepthInt);
	

		// build returns the cross product of all added axes: two minInfoGain values and three
		// maxDepth values give 2 × 3 = 6 maps. With no axes added, Spark returns a single empty
		// map.
		ParamMap[] paramGrid = gridBuilder.build();
		
		return passParamMapToNextNodes(jobContext, paramGrid);

		
	}
	
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		DecisionTreeClassifier dtc = new DecisionTreeClassifier();
		dtc.setFeaturesCol(this.featuresCol);
		dtc.setLabelCol(this.labelCol);

		if(predictionCol != null && predictionCol.trim().length() > 0)
			dtc.setPredictionCol(this.predictionCol);

		// Optional values, only set when they differ from the defaults
		if(this.maxDepth != 5)
		{
			// The comparison is against the library default, so every numeric field must be filled
			// in before execute. A field left at Java's 0 differs from the default and is sent to
			// Spark as 0.
			dtc.setMaxDepth(this.maxDepth);
		}
		if( this.maxBins != 32)
		{
			dtc.setMaxBins(this.maxBins);
		}
		if( this.impurity != null && !this.impurity.equals("gini"))
		{
			dtc.setImpurity(this.impurity);
		}
		if( this.minInfoGain != 0.0)
		{
			dtc.setMinInfoGain(this.minInfoGain);
		}
		if( this.minInstancesPerNode != 1)
		{
			dtc.setMinInstancesPerNode(this.minInstancesPerNode);
		}
		// A null seed leaves Spark's own seed in place. Any non-null value, including 0, is set.
		if( this.seed != null)
		{
			dtc.setSeed(this.seed);
		}
		if(probabilityCol != null && probabilityCol.trim().length() > 0)
			dtc.setProbabilityCol(this.probabilityCol);
		
		if(rawPredictionCol != null && rawPredictionCol.trim().length() > 0)
			dtc.setRawPredictionCol(this.rawPredictionCol);
		
		if( this.checkpointInterval != 10)
		{
			dtc.setCheckpointInterval(this.checkpointInterval);
		}
		if( this.maxMemoryInMB != 256)
		{
			dtc.setMaxMemoryInMB(this.maxMemoryInMB);
		}
		// Spark's default is false, so only true needs to be set.
		if( this.cacheNodeIds )
		{
			dtc.setCacheNodeIds(this.cacheNodeIds);
		}
		
		// All three offers are made before any result is tested, so a downstream node can receive
		// the estimator in more than one form.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext,  dtc);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext,  dtc);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, dtc);
		
		if(passedToPipeline || passedEstimator || passedParamMap)
		{
			// Training is left to downstream nodes, so only the data moves on. This branch does
			// not call executeNextNodes, because this call already triggers them.
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
		else
		{

			//If we have a dataFrame, we need to calculate features importance and train metrics
			if(dataFrame != null){

				// Maps each feature-vector index to a column name using the schema metadata of
				// featuresCol; getFeaturesImportance uses it to label scores.
				StructField field = SchemaUtil.getStructField(dataFrame , featuresCol);
				HashMap<Integer, String> fieldMapping = SchemaUtil.getColumnMapping(field);
				
				ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
				// The recorded time covers only the fit, not the summary building or schema
				// lookups.
				modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
				
				DecisionTreeClassificationModel dtcmodel = dtc.fit(dataFrame);
				
				modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
				
				//Passing sparkML to workflow context. 
				FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext,  dtcmodel);
				
				OutputModel outputModel = new OutputModel();
				outputModel.algorithm = "Spark DecisionTreeClassifier";
				outputModel.model_path = ""; 
				outputModel.category = "Classification";
				outputModel.features = outputModelFeatures();
				outputModel.model_summary = getModelSummary(dtcmodel);
				// The uuid comes from the FireMLModel returned just above, so the model must be
				// passed on before this line.
				outputModel.model_uuid = fireMLModel.uuid;
				outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
				
				outputModel.features_importance = getFeaturesImportance(dtcmodel, fieldMapping);
				outputModel.train_metrics = getTrainMetrics(); 
				outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
				outputModel.title = "Decision Tree Classifier Model";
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
	 * Reads the parameters back from the fitted model, so fields skipped in execute show Spark's
	 * defaults, for example maxBins 32. Returns them as a JSON array of name/value pairs.
	 */
	public String getModelSummary(DecisionTreeClassificationModel model) {
	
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
	 * Joins the assembler's input column names with ", " and a trailing space: ["a","b","c"] gives
	 * "a, b, c ". A null name array gives "".
	 */
	public String outputModelFeatures() throws Exception {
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
	 * Emits one line per vector index as name, importance × 100. Values [0.25, 0.75] with mapping
	 * {0:"x",1:"y"} give "x, 25.0 \ny, 75.0 \n". An index missing from the mapping prints "null".
	 */
	public String getFeaturesImportance(DecisionTreeClassificationModel model, HashMap<Integer, String> fieldMapping) throws Exception {
		Vector importances =  model.featureImportances();
		String feature_importance = "";
		double [] values = importances.toArray();
		for (int i=0; i<values.length; i++) 
			feature_importance += fieldMapping.get(i) + ", " +  String.valueOf(values[i] * 100.0) +" \n";
		
		return feature_importance;

	}
	
	
	/**
	 * Always returns a summary with an empty content array, because no metrics are added.
	 */
	public String getTrainMetrics() {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		
		ArrayList<StringString> content = new ArrayList<StringString>();

		outputModelSummary.contentArray = content;
		return outputModelSummary.toJSON();
	}
	
}
