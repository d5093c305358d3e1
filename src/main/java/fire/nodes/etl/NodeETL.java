package fire.nodes.etl;

import fire.workflowengine.Node;

/**
 * Base of the nodes that transform the rows or columns of their input.
 */
public abstract class NodeETL extends Node {
	private static final long serialVersionUID = 1L;

	public NodeETL() {
	}

	public NodeETL(int id, String name) {
		super(id, name);
	}
}
