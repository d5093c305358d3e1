package fire.httpserver;

import fire.context.JobContext;
import fire.workflowengine.Workflow;

public class WorkflowExecuteUtil {

	/**
	 * Runs the workflow on the job context (the engine honours its run mode, executeTillNodeId and
	 * gettingOutputSchmemaOfNode); a streaming workflow then runs until its streaming context ends.
	 */
	public static void executeWorkflowLocally(JobContext jobContext, Workflow workflow, boolean isStreaming)
			throws Exception {
		workflow.execute(jobContext);
		if (isStreaming) {
			jobContext.streamingctx().start();
			jobContext.streamingctx().awaitTermination();
		}
	}
}
