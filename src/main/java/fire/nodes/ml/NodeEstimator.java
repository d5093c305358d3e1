package fire.nodes.ml;

import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.workflowengine.Node;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.Model;

/**
 * Base class of the nodes that fit a model. They hand their estimator or fitted model on to the
 * following nodes.
 */
public abstract class NodeEstimator extends NodePipelineStage {

	private static final long serialVersionUID = 1L;

	public NodeEstimator() {
		super();
	}

	public NodeEstimator(int nodeId, String nodeName) {
		super(nodeId, nodeName);
	}

	/**
	 * Sets the estimator on the first next {@link NodeCrossValidator} or
	 * {@link NodeTrainValidationSplit}, directly or through a next {@link NodeEvaluator}.
	 * @return true if one took it, and then this node does not fit.
	 */
	@SuppressWarnings("rawtypes")
	public boolean passEstimatorToNextNodes(JobContext jobContext, Estimator estimator) {
		for (Node nextNode : nextNodes) {
			if (nextNode instanceof NodeCrossValidator) {
				((NodeCrossValidator) nextNode).estimator = estimator;
				return true;
			}
			if (nextNode instanceof NodeTrainValidationSplit) {
				((NodeTrainValidationSplit) nextNode).estimator = estimator;
				return true;
			}
			if (nextNode instanceof NodeEvaluator && ((NodeEvaluator) nextNode).passEstimatorToNextNodes(jobContext, estimator)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wraps the fitted Spark ML model and hands it to the next nodes.
	 */
	public FireMLModel passSparkMLModelToNextNodes(JobContext jobContext, Model<?> model) {
		FireMLModel fireMLModel = new FireMLModel(FireMLModel.SPARK_ML, model);
		passModelToNextNodes(jobContext, fireMLModel);
		return fireMLModel;
	}

	/**
	 * Wraps the model deployed on SageMaker and hands it to the next nodes.
	 */
	public FireMLModel passSageMakerModelToNextNodes(JobContext jobContext, Model<?> model) {
		FireMLModel fireMLModel = new FireMLModel(FireMLModel.SAGEMAKER, model);
		passModelToNextNodes(jobContext, fireMLModel);
		return fireMLModel;
	}
}
