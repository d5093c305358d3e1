package fire.nodes.dataset;

import fire.workflowengine.Node;

/**
 * Base of the nodes that read a dataset from a path.
 */
public abstract class NodeDataset extends Node {
	private static final long serialVersionUID = 1L;

	public String path = "";

	public NodeDataset() {
	}

	public NodeDataset(int id, String name) {
		super(id, name);
	}

	public NodeDataset(int id, String name, String path) {
		super(id, name);
		this.path = path;
	}
}
