package fire.nodes.ml;

import java.io.Serializable;

/**
 * Abstract class for transformer node, classes that extends NodeTransformer
 * will provide methods to get input schema of current node and able to pass
 * pipelines and data to next nodes.
 */
public abstract class NodeTransformer extends NodePipelineStage implements Serializable{

	/**
	 * Subclasses hand themselves to downstream pipelines or param maps where possible, and
	 * otherwise transform the frame directly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Empty constructor for serialization/deserialization of the class
	 */
	public NodeTransformer(){
		super();
	}

	/**
	 * This constructor gets the nodeid, nodename and passes them to its super constructor 
	 * @param nodeid : nodeId in the workflow
	 * @param nm : name of the node in the workflow
	 */
	public NodeTransformer(int nodeid,String nm){
		super(nodeid, nm);
	}	
}
