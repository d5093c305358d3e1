/*
 * Fits a Spark Gaussian mixture clustering model on the node's dataframe, or hands the unfitted
 * estimator downstream. execute configures the estimator and offers it to the next nodes as a
 * pipeline stage, an estimator and a parameter grid. If any offer is taken, it forwards the
 * dataframe and returns. Otherwise it times the fit, writes each component's weight to the
 * workflow output and passes the model on. It then publishes an OutputModel whose train_metrics is
 * that weight text, and forwards the dataframe.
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

import org.apache.spark.ml.clustering.GaussianMixture;
import org.apache.spark.ml.clustering.GaussianMixtureModel;

public class NodeGaussianMixture extends NodeEstimator implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * This node declares its own featuresCol and predictionCol fields.
	 */
	public String featuresCol;
	public int k;
	public int maxIter;
	public String predictionCol;
	public Long seed;
	public double tol;

	public NodeGaussianMixture() {
		// no arg
	}

	public NodeGaussianMixture(int id, String nm) {
		super(id, nm);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		GaussianMixture gaussianMixture = new GaussianMixture();
		gaussianMixture.setFeaturesCol(featuresCol);

		if (predictionCol != null && predictionCol.trim().length() > 0) {
			gaussianMixture.setPredictionCol(predictionCol);
		}

		// Each setter runs only when the field differs from Spark's default (100 iterations, k of 2,
		// tol 0.01). Otherwise the estimator keeps its own default, the same value.
		if (this.maxIter != 100) {
			gaussianMixture.setMaxIter(this.maxIter);
		}

		if (this.k != 2) {
			gaussianMixture.setK(this.k);
		}

		if (this.tol != 0.01) {
			gaussianMixture.setTol(this.tol);
		}

		// A seed that is null or zero keeps the estimator's seed.
		if (this.seed != null && this.seed != 0) {
			gaussianMixture.setSeed(this.seed);
		}

		// All three offers are made before any result is checked.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, gaussianMixture);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, gaussianMixture);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, gaussianMixture);

		// After a handoff no model is fitted here.
		if (passedToPipeline || passedEstimator || passedParamMap) {
			passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
			return;
		}

		// Fitting runs whenever no handoff happened, so dataFrame must be non-null by this point.
		ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
		modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
		GaussianMixtureModel gaussianMixtureModel = gaussianMixture.fit(this.dataFrame);
		modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());

		String line;
		String gaussian = "";
		// One entry per component. With k = 2 and weights 0.4 and 0.6, this writes "Gaussian 0: \n
		// weight= 0.4" and then the line for component 1, each sent to the workflow output and
		// appended to the train_metrics text.
		for (int i = 0; i < gaussianMixtureModel.getK(); i++) {
			Double weight = gaussianMixtureModel.weights()[i];
			line = "Gaussian " + i + ": " + "\n weight= " + weight;
			gaussian = gaussian + line + "\n";
			jobContext.workflowctx().out(this, line);
		}

		FireMLModel fireMLModel = this.passSparkMLModelToNextNodes(jobContext, gaussianMixtureModel);

		// These are the names of the columns behind the features vector, used for the features
		// listing.
		String colNames[] = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol);

		OutputModel outputModel = new OutputModel();
		outputModel.algorithm = "Spark GaussianMixture";
		outputModel.model_path = "";
		outputModel.category = "Clustering";
		outputModel.features = outputModelFeatures(colNames);
		outputModel.model_summary = getModelSummary(gaussianMixtureModel);
		outputModel.model_uuid = fireMLModel.uuid;
		outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
		outputModel.train_metrics = gaussian;
		outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
		outputModel.title = "GaussianMixture Model";
		outputModel.description = "Add description";

		jobContext.workflowctx().outModel(this, outputModel);

		// Both exit paths of execute end by forwarding the dataframe and running the next nodes.
		passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
	}

	/**
	 * Reads values back from the fitted model, so Spark's defaults appear even for settings that
	 * were never pushed.
	 */
	public String getModelSummary(GaussianMixtureModel model) {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();

		content.add(new StringString("MaxIter", String.valueOf(model.getMaxIter())));
		content.add(new StringString("K", String.valueOf(model.getK())));
		content.add(new StringString("Tol", String.valueOf(model.getTol())));
		content.add(new StringString("Seed", String.valueOf(model.getSeed())));
		content.add(new StringString("FeaturesCol", String.valueOf(model.getFeaturesCol())));

		outputModelSummary.contentArray = content;

		return outputModelSummary.toJSON();

	}

	/**
	 * Joins names with ", " and ends with a space, so ["a","b"] gives "a, b ". A null array gives
	 * "".
	 */
	public String outputModelFeatures(String colNames[]) {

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

}
