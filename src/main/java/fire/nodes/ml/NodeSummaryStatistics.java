package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;

/**
 * Passes the input dataframe on to the next nodes unchanged.
 */
public class NodeSummaryStatistics extends Node implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Empty constructor for serialization/deserialization of the class
	 */
	public NodeSummaryStatistics(){
		super();
	}

	public NodeSummaryStatistics(int nodeid,String nm){
		super(nodeid, nm);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// The input frame is handed on unchanged, and a null frame is passed as is.
		passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
	}
}
