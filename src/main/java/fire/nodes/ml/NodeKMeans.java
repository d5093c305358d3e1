/*
 * Configures a Spark KMeans clusterer from the public fields, then either hands it to later nodes
 * as a pipeline stage, estimator or param map, or fits it on the node's dataFrame. After a fit it
 * reports the model twice: once with its feature names through outKMeansModel, and once as an
 * OutputModel summary. The input frame flows on unchanged on both paths.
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

import org.apache.spark.ml.clustering.KMeans;
import org.apache.spark.ml.clustering.KMeansModel;

public class NodeKMeans extends NodeEstimator implements Serializable {

	private static final long serialVersionUID = 1L;

	public String featuresCol;
	public int k = 2;
	public int maxIter = 20;
	public String predictionCol;
	public Long seed;
	public double tol;
	public String initMode;
	public String initSteps;

	public NodeKMeans() {

	}

	public NodeKMeans(int id, String name) {
		super(id, name);

	}

	@Override
	public boolean canRunSynchronous() {
		return false;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		// create a new KMeans
		KMeans kMeans = new KMeans();	

		// featuresCol is set without the blank check the other string fields get, so it must name
		// a column.
		kMeans.setFeaturesCol(featuresCol);

		if (predictionCol != null && predictionCol.trim().length() > 0) {
			kMeans.setPredictionCol(predictionCol);
		}

		// Values equal to Spark's defaults (maxIter 20, k 2, tol 0.0001) skip the setter. Unset k
		// and maxIter start at those defaults.
		if (maxIter != 20) {
			kMeans.setMaxIter(maxIter);
		}

		if (k != 2) {
			kMeans.setK(k);
		}

		if (tol != 0.0001) {
			kMeans.setTol(tol);
		}

		// A null or zero seed skips setSeed and leaves Spark's own seed.
		if (seed != null && seed != 0) {
			kMeans.setSeed(seed);
		}

		if (initMode != null && initMode.trim().length() > 0) {
			kMeans.setInitMode(initMode);
		}

		// initSteps is held as text and parsed after trimming; a non-numeric value throws
		// NumberFormatException before any hand-off or fit.
		if (initSteps != null && initSteps.trim().length() > 0) {
			kMeans.setInitSteps(Integer.parseInt(initSteps.trim()));
		}
		
		// All three hand-off calls run in turn, even when an earlier one returns true.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, kMeans);

		boolean passedEstimator = passEstimatorToNextNodes(jobContext, kMeans);
		
		boolean passedParamMap = passParamMapToNextNodes(jobContext, kMeans);

		// if passed on as a pipeline stage, estimator or param map, don't fit, only pass dataFrame as it is to next node
		if (passedToPipeline == false && passedEstimator == false && passedParamMap == false) {

			// Only fit sits between the two timestamps, so the training time excludes the
			// reporting below.
			ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
			modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
			KMeansModel kmodel = kMeans.fit(dataFrame);
			modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
			
			// report the fitted model together with its feature column names
			String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol);
			// outKMeansModel runs before the model is registered with later nodes.
			jobContext.workflowctx().outKMeansModel(this, colNames, kmodel);

			// Registers the fitted model with later nodes; its uuid and type fill the OutputModel.
			FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext, kmodel);
			
			OutputModel outputModel = new OutputModel();

			outputModel.algorithm = "Spark KMeans";
			outputModel.model_path = "";
			outputModel.category = "Clustering";
			outputModel.features = outputModelFeatures(colNames);
			outputModel.model_summary = getModelSummary(kmodel);
			outputModel.model_uuid = fireMLModel.uuid;
			outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
			outputModel.train_metrics = "";
			outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
			outputModel.title = "KMeans Model";
			outputModel.description = "Add description";

			jobContext.workflowctx().outModel(this, outputModel);
			
			// pass this dataFrame to next node and execute next node
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}

		else {

			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
	}
	

	/**
	 * Get KMeansModel summary.
	 */

	public String getModelSummary(KMeansModel model) {

		// Records six fitted params as name/value pairs and serialises them with toJSON; Seed is
		// always present because Spark gives it a default.
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";

		ArrayList<StringString> content = new ArrayList<StringString>();
		content.add(new StringString("MaxIter", String.valueOf(model.getMaxIter())));
		content.add(new StringString("K", String.valueOf(model.getK())));
		content.add(new StringString("Tol", String.valueOf(model.getTol())));
		content.add(new StringString("Seed", String.valueOf(model.getSeed())));
		content.add(new StringString("InitMode", String.valueOf(model.getInitMode())));
		content.add(new StringString("InitSteps", String.valueOf(model.getInitSteps())));

		outputModelSummary.contentArray = content;

		return outputModelSummary.toJSON();

	}

	/**
	 * Joins names with ", " and ends with one space, e.g. {"x","y"} gives "x, y "; null gives "".
	 */
	public String outputModelFeatures(String[] colNames) {

		String featuresColumns = "";

		if (colNames != null) {
			for (int i = 0; i < colNames.length; i++) {
				if (i == colNames.length - 1) {
					featuresColumns += colNames[i] + " ";
				} else {
					featuresColumns += colNames[i] + ", ";
				}
			}
		}
		return featuresColumns;
	}

}
