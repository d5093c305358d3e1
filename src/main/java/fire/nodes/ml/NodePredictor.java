package fire.nodes.ml;

import java.io.Serializable;

/**
 * Base class for estimator nodes that predict a label from a features column.
 * <p>
 * Holds the label, features and prediction column names.
 *
 */
public abstract class NodePredictor extends NodeEstimator implements Serializable {

	private static final long serialVersionUID = 1L;
    
	public String labelCol;
	public String featuresCol;
	public String predictionCol;
	public NodePredictor()
	{
		super();
	}
	
	public NodePredictor(int nodeId, String nodeName)
	{
		super(nodeId, nodeName);
	}

	/**
	 * Every predictor subclass reports false here unless it overrides this method.
	 */
	@Override
	public boolean canRunSynchronous( )
	{
		return false;
	}

}
