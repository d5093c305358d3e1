package fire.workflowengine;

/**
 * Prints every message of a run to the console.
 */
public class ConsoleWorkflowContext extends JsonWorkflowContext {
	private static final long serialVersionUID = 1L;

	@Override
	public String sendMessage(String message) {
		System.out.println(message);
		return "success";
	}
}
