package fire.nodes.ml;

/**
 * Classifier node named by {@link NodePredict}: its predictions carry rawPrediction and probability.
 */
public class NodeLogisticRegression extends NodePredictor {
	private static final long serialVersionUID = 1L;
}
