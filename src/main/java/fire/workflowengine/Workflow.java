package fire.workflowengine;

import fire.cachedataset.CachedDataframeLookup;
import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;
import fire.nodes.util.NodeSpecifyParameters;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * A graph of nodes. Running it runs the root nodes, and each node runs the nodes after it.
 */
public class Workflow implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name = "";
	public String uuid = "";
	public ArrayList<Node> nodes = new ArrayList<Node>();
	transient boolean tillNodeReached = false;

	public void addNode(Node node) {
		if (!nodes.contains(node)) {
			nodes.add(node);
		}
	}

	public void addLink(Node from, Node to) {
		addNode(from);
		addNode(to);
		from.nextNodes.add(to);
	}

	public Node getNode(int id) {
		for (Node node : nodes) {
			if (node.id == id) {
				return node;
			}
		}
		return null;
	}

	public ArrayList<Node> getParentNodes(Node node) {
		ArrayList<Node> parents = new ArrayList<Node>();
		for (Node n : nodes) {
			if (n.nextNodes.contains(node)) {
				parents.add(n);
			}
		}
		return parents;
	}

	/**
	 * The node, every node it descends from and the parameter nodes, whose values every node reads.
	 */
	public ArrayList<Node> getAllNodesInWorkflowTillNode(Node node) {
		ArrayList<Node> result = new ArrayList<Node>();
		result.add(node);
		for (Node n : nodes) {
			if (n instanceof NodeSpecifyParameters && n != node) {
				result.add(n);
			}
		}
		for (int i = 0; i < result.size(); i++) {
			for (Node parent : getParentNodes(result.get(i))) {
				if (!result.contains(parent)) {
					result.add(parent);
				}
			}
		}
		return result;
	}

	/**
	 * One schema per parent of the node, each the output schema of that parent.
	 */
	public ArrayList<FireSchema> getInputSchema(Workflow workflow, int nodeId) {
		ArrayList<FireSchema> result = new ArrayList<FireSchema>();
		for (Node parent : workflow.getParentNodes(workflow.getNode(nodeId))) {
			result.add(workflow.getOutputSchema(parent));
		}
		return result;
	}

	private FireSchema getOutputSchema(Node node) {
		ArrayList<Node> parents = getParentNodes(node);
		FireSchema input = parents.isEmpty() ? new FireSchema() : getOutputSchema(parents.get(0));
		FireSchema output = node.getOutputSchema(this, FireSchema.fromJSON(input.toJSON()));
		return output == null ? new FireSchema() : output;
	}

	public ArrayList<NodeDataset> datasetNodes() {
		ArrayList<NodeDataset> result = new ArrayList<NodeDataset>();
		for (Node node : nodes) {
			if (node instanceof NodeDataset) {
				result.add((NodeDataset) node);
			}
		}
		return result;
	}

	public boolean isDatabricksWorkflow() {
		for (Node node : nodes) {
			if (node.getClass().getName().startsWith("fire.nodes.databricks.")) {
				return true;
			}
		}
		return false;
	}

	public String tojson() {
		String json = "";
		for (Node node : nodes) {
			json += (json.length() == 0 ? "" : ", ") + node.tojson();
		}
		return "[" + json + "]";
	}

	/**
	 * Runs the root nodes. A synchronous run up to a node whose only parent's output is cached
	 * runs just that node on the cached frame.
	 */
	public void execute(JobContext jobContext) throws Exception {
		jobContext.workflow = this;
		tillNodeReached = false;
		jobContext.setParametersAndVariables();
		for (Node node : nodes) {
			node.dataFrame = null;
		}
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS && jobContext.executeTillNodeId >= 0) {
			Node node = getNode(jobContext.executeTillNodeId);
			ArrayList<Node> parents = node == null ? new ArrayList<Node>() : getParentNodes(node);
			if (parents.size() == 1) {
				Node parent = parents.get(0);
				Dataset<Row> df = CachedDataframeLookup.getInstance().getDataframe(jobContext, jobContext.userName,
						this, parent.id, parent.nextNodes.indexOf(node));
				if (df != null) {
					node.dataFrame = df;
					Node.run(jobContext, node);
					recordOutputSchema(jobContext);
					return;
				}
			}
		}
		for (Node node : new ArrayList<Node>(nodes)) {
			if (getParentNodes(node).isEmpty()) {
				Node.run(jobContext, node);
			}
		}
		recordOutputSchema(jobContext);
	}

	/**
	 * A node that handed on no frame, such as a predictor in a synchronous run, gives the schema
	 * it declares.
	 */
	private void recordOutputSchema(JobContext jobContext) {
		Node node = getNode(jobContext.executeTillNodeId);
		if (jobContext.gettingOutputSchmemaOfNode && !tillNodeReached && node != null) {
			ArrayList<FireSchema> inputs = getInputSchema(this, node.id);
			jobContext.workflowctx().setOutputSchema(
					node.getOutputSchema(this, inputs.isEmpty() ? new FireSchema() : inputs.get(0)));
		}
	}
}
