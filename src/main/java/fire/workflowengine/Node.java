package fire.workflowengine;

import fire.cachedataset.CachedDataframeLookup;
import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.nodes.util.NodePrintFirstNRows;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.ml.Model;
import org.apache.spark.ml.feature.CountVectorizerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.GsonBuilder;

/**
 * A step of a workflow. A node runs on the frame its parent handed it, and hands its own frames
 * on through the pass* methods, which run the next nodes.
 */
public abstract class Node implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(Node.class);

	public int id;
	public String name;

	public transient Dataset<Row> dataFrame;
	public transient ArrayList<Node> nextNodes = new ArrayList<Node>();
	public transient FireMLModel mlmodel;
	public transient CountVectorizerModel countVectorizerModel;

	public Node() {
	}

	public Node(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public void execute(JobContext jobContext) throws Exception {
		execute(jobContext, dataFrame);
	}

	public void execute(JobContext jobContext, Dataset<Row> df) throws Exception {
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		return inputSchema;
	}

	public boolean canRunSynchronous() {
		return true;
	}

	public boolean isNodeExecutable() {
		return true;
	}

	public ArrayList<String> getValue1d(String fieldName) {
		return new ArrayList<String>();
	}

	public String tojson() {
		return "[\"" + getClass().getName() + "\","
				+ new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(this) + "]";
	}

	@SuppressWarnings("rawtypes")
	public Model getMLModel() {
		return (Model) mlmodel.model;
	}

	public void passModelToNextNodes(JobContext jobContext, FireMLModel model) {
		for (Node next : nextNodes) {
			next.mlmodel = model;
		}
	}

	public void passDataFrameToNextNodesAndExecute(JobContext jobContext, Dataset<Row> df) throws Exception {
		for (int i = 0; i < Math.max(1, nextNodes.size()); i++) {
			cache(jobContext, df, i);
		}
		if (!handOn(jobContext, df)) {
			return;
		}
		for (Node next : new ArrayList<Node>(nextNodes)) {
			next.dataFrame = df;
			run(jobContext, next);
		}
	}

	public void passDataFrameToNextNodesAndExecute(JobContext jobContext, Dataset<Row> df, int outputIdx)
			throws Exception {
		cache(jobContext, df, outputIdx);
		if (!handOn(jobContext, df) || outputIdx >= nextNodes.size()) {
			return;
		}
		Node next = nextNodes.get(outputIdx);
		next.dataFrame = df;
		run(jobContext, next);
	}

	/**
	 * Sets frames only: one frame goes to every next node, several go one per output index.
	 */
	@SafeVarargs
	public final void passDataFrameToNextNodes(JobContext jobContext, Dataset<Row>... dfs) {
		for (int i = 0; i < nextNodes.size(); i++) {
			Dataset<Row> df = dfs.length == 1 ? dfs[0] : (i < dfs.length ? dfs[i] : null);
			cache(jobContext, df, i);
			nextNodes.get(i).dataFrame = df;
		}
	}

	/**
	 * Runs the next nodes on the frames already handed to them; df is this node's own result,
	 * given to the next nodes that have none.
	 */
	public void executeNextNodes(JobContext jobContext, Dataset<Row> df) throws Exception {
		if (!handOn(jobContext, df)) {
			return;
		}
		for (Node next : new ArrayList<Node>(nextNodes)) {
			if (next.dataFrame == null) {
				next.dataFrame = df;
			}
			run(jobContext, next);
		}
	}

	/**
	 * Runs a node unless the run was stopped or the node is not executable. In synchronous runs a
	 * node that cannot run synchronously hands its input on unchanged.
	 */
	static void run(JobContext jobContext, Node node) throws Exception {
		WorkflowContext ctx = jobContext.workflowctx();
		if (ctx != null && ctx.messageFromUI != null && ctx.messageFromUI.contains("stop")) {
			jobContext.stopExecution = true;
		}
		if (jobContext.stopExecution || !node.isNodeExecutable()) {
			return;
		}
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS && !node.canRunSynchronous()) {
			node.passDataFrameToNextNodesAndExecute(jobContext, node.dataFrame);
			return;
		}
		logger.info("Executing node " + node.id + " : " + node.name);
		node.execute(jobContext);
	}

	/**
	 * At the node the synchronous run executes till, records the output schema or outputs the
	 * first rows, and returns false: nothing after it runs.
	 */
	private boolean handOn(JobContext jobContext, Dataset<Row> df) {
		if (jobContext.executeTillNodeId < 0 || jobContext.executeTillNodeId != id) {
			return true;
		}
		if (df != null) {
			if (jobContext.workflow != null) {
				jobContext.workflow.tillNodeReached = true;
			}
			if (jobContext.gettingOutputSchmemaOfNode) {
				jobContext.workflowctx().setOutputSchema(new FireSchema(df.schema()));
			} else {
				NodePrintFirstNRows.outputDataFrameToJobContext(jobContext, df, this,
						jobContext.numRowsForLocallySynchronous, name);
			}
		}
		return false;
	}

	private void cache(JobContext jobContext, Dataset<Row> df, int outputIdx) {
		if (df == null || jobContext.workflow == null
				|| jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			return;
		}
		try {
			CachedDataframeLookup.getInstance().putDataframe(jobContext.userName, jobContext.workflow, df, id,
					outputIdx);
		} catch (Exception ex) {
			logger.warn("Could not cache the output of node " + id + " : " + ex.getMessage());
		}
	}
}
