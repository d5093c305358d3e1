/*
 * Configures a Spark IsotonicRegression from the public fields, then either hands it to later
 * nodes as a pipeline stage, estimator or param map, or fits it here. On the fit path it times the
 * training and registers the fitted model. It then reports an OutputModel, built by
 * getModelSummary and outputModelFeatures, to the workflow context and passes df onward. On the
 * hand-off path the node's dataFrame is passed on unchanged.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.output.OutputModel;
import fire.output.OutputModelSummary;
import fire.schemautil.SchemaUtil;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.ml.regression.IsotonicRegression;
import org.apache.spark.ml.regression.IsotonicRegressionModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeIsotonicRegression extends NodeEstimator implements Serializable {

	private static final long serialVersionUID = 1L;

	public String featuresCol;
	public int featureIndex;
	public boolean isotonic;
	public String predictionCol;
	public String weightCol;
	public String labelCol;
	
	public NodeIsotonicRegression() {

	}

	public NodeIsotonicRegression(int id, String name) {
		super(id, name);
	}

	public void execute(JobContext jobContext, Dataset<Row> df) throws Exception {

		// create a new IsotonicRegression
		IsotonicRegression ir = new IsotonicRegression();
		
		// A null or blank column name leaves Spark's default in place.
		if(featuresCol!=null && featuresCol.trim().length()>0) {
			ir.setFeaturesCol(featuresCol);
		}
		
		if(labelCol!=null && labelCol.trim().length()>0) {
			ir.setLabelCol(labelCol);
		}
		
		// featureIndex and isotonic are always set, so an unconfigured node uses index 0 and
		// isotonic false, which fits a decreasing sequence rather than Spark's increasing default.
		ir.setFeatureIndex(featureIndex);
		ir.setIsotonic(isotonic);
		
		if(predictionCol!=null && predictionCol.trim().length()>0) {
			ir.setPredictionCol(predictionCol);
		}
		
		if(weightCol!=null && weightCol.trim().length()>0) {
			ir.setWeightCol(weightCol);
		}
		
		// All three hand-off calls run in turn, even when an earlier one returns true; fitting
		// happens only when none of them took the regression.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, ir);

		boolean passedEstimator = passEstimatorToNextNodes(jobContext, ir);

		boolean passedParamMap = passParamMapToNextNodes(jobContext, ir);

		if (passedToPipeline == false && passedEstimator == false && passedParamMap == false) {

			// The timestamps wrap only fit, so the recorded training time excludes the reporting
			// that follows.
			ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
			modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
			IsotonicRegressionModel isotonicModel = ir.fit(df);
			modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
			
			FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext, isotonicModel);
			
			// Feature names for the report's features text are read from the node's dataFrame
			// field.
			String[] colNames = SchemaUtil.getColNamesForVectorAssembler(this.dataFrame, this.featuresCol);
			
			OutputModel outputModel = new OutputModel();

			outputModel.algorithm = "Spark IsotonicRegression";
			outputModel.model_path = "";
			outputModel.category = "Regression";
			outputModel.features = outputModelFeatures(colNames);
			outputModel.model_summary = getModelSummary(isotonicModel);
			outputModel.model_uuid = fireMLModel.uuid;
			outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
			outputModel.train_metrics = "";
			outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
			outputModel.title = "IsotonicRegression Model";
			outputModel.description = "Add description";

			jobContext.workflowctx().outModel(this, outputModel);
			
			// pass this dataFrame to next node and execute next node
			passDataFrameToNextNodesAndExecute(jobContext, df);
		}

		else {
			//pass this dataFrame to next node and execute next node
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
	}
	
	
	/**
	 * Get IsotonicRegressionModel summary.
	 */

	
	public String getModelSummary(IsotonicRegressionModel model) {
		
		// Builds a list of name/value pairs from the fitted model's params and serialises it with
		// toJSON.
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		
		ArrayList<StringString> content = new ArrayList<StringString>();
		content.add(new StringString("Isotonic", String.valueOf(model.getIsotonic())));
		content.add(new StringString("FeaturesCol", String.valueOf(model.getFeaturesCol())));
		content.add(new StringString("FeatureIndex", String.valueOf(model.getFeatureIndex())));
		content.add(new StringString("LabelCol", String.valueOf(model.getLabelCol())));
		content.add(new StringString("PredictionCol", String.valueOf(model.getPredictionCol())));
		// weightCol has no Spark default, so reading it while undefined would throw; an empty
		// string is reported instead.
		content.add(new StringString("WeightCol", model.isDefined(model.weightCol()) ? model.getWeightCol() : ""));
		
		outputModelSummary.contentArray = content;
		
		return outputModelSummary.toJSON();
		
	}
	
	
	/**
	 * Joins the names with ", " and ends with a single space, e.g. {"a","b"} gives "a, b "; null
	 * or an empty array gives "".
	 */
	public String outputModelFeatures(String[] colNames) {
		
		String featuresColumns = "";
		
		if(colNames!=null) {
		
			for(int i=0; i<colNames.length;i++) {
				if(i==colNames.length-1) {
					featuresColumns += colNames[i] + " ";
				}
				else {
					featuresColumns += colNames[i] + ", ";
				}
			}
		}
		
		return featuresColumns;
	}

}
