package fire.httpserver;

import fire.workflowengine.FireSchema;
import fire.workflowengine.JsonWorkflowContext;

import java.util.ArrayList;

/**
 * Collects the messages of a synchronous run; the engine sets the output schema when asked for it.
 */
public class SynchronousWorkflowContext extends JsonWorkflowContext {

	private static final long serialVersionUID = 1L;

	public ArrayList<String> resultsJson = new ArrayList<String>();

	public FireSchema outputSchema = new FireSchema();

	public SynchronousWorkflowContext() {
	}

	@Override
	public String sendMessage(String message) {
		resultsJson.add(message);
		return "success";
	}

	@Override
	public void setOutputSchema(FireSchema schema) {
		outputSchema = schema;
	}
}
