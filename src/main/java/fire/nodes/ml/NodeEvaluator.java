package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.evaluation.Evaluator;

/**
 * Base class of the nodes that evaluate predictions. They hand their evaluator, and an estimator
 * coming from before them, to a next {@link NodeCrossValidator} or {@link NodeTrainValidationSplit}.
 */
public abstract class NodeEvaluator extends NodePipelineStage {

	private static final long serialVersionUID = 1L;

	public NodeEvaluator() {
		super();
	}

	public NodeEvaluator(int nodeId, String nodeName) {
		super(nodeId, nodeName);
	}

	/**
	 * @return true if a next node took the evaluator, and then this node does not evaluate.
	 */
	public boolean passEvaluatorToNextNodes(JobContext jobContext, Evaluator evaluator) {
		boolean passed = false;
		for (Node nextNode : nextNodes) {
			if (nextNode instanceof NodeCrossValidator) {
				((NodeCrossValidator) nextNode).evaluator = evaluator;
				passed = true;
			} else if (nextNode instanceof NodeTrainValidationSplit) {
				((NodeTrainValidationSplit) nextNode).evaluator = evaluator;
				passed = true;
			}
		}
		return passed;
	}

	@SuppressWarnings("rawtypes")
	public boolean passEstimatorToNextNodes(JobContext jobContext, Estimator estimator) {
		boolean passed = false;
		for (Node nextNode : nextNodes) {
			if (nextNode instanceof NodeCrossValidator) {
				((NodeCrossValidator) nextNode).estimator = estimator;
				passed = true;
			} else if (nextNode instanceof NodeTrainValidationSplit) {
				((NodeTrainValidationSplit) nextNode).estimator = estimator;
				passed = true;
			}
		}
		return passed;
	}
}
