package fire.nodes.save;

import fire.workflowengine.Node;

/**
 * Base of the nodes that write their input somewhere. Subclasses declare their own target fields.
 */
public abstract class NodeSave extends Node {
	private static final long serialVersionUID = 1L;

	public NodeSave() {
	}

	public NodeSave(int id, String name) {
		super(id, name);
	}
}
