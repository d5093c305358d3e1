/*
 * Workflow node that evaluates a JavaScript boolean expression against the job parameters and
 * routes the unchanged data frame down one of two outgoing branches. execute declares each
 * parameter as a script variable, appends the expression, and sends the data to branch 0 when the
 * result is true and to branch 1 otherwise. main is a standalone demonstration of the same kind of
 * engine call.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.Node;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeAssert extends Node {

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(NodeAssert.class);

	/**
	 * Evaluated as JavaScript after the parameter declarations, so it may refer to any job
	 * parameter by name; the default needs a parameter called count.
	 */
	public String expression = "count > 30";
	
	public NodeAssert() {
	}

	public NodeAssert(int id, String nm) {
		super(id, nm);
	}

	/**
	 * The extra arguments are accepted and ignored.
	 */
	public NodeAssert(int id, String name, String sp) {
		this(id, name);
	}

	public NodeAssert(int id, String name, String sp, Long seed) {
		this(id, name, sp);
	}

	public static void main(String[] args) throws Exception {
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("js");
		Boolean result = (Boolean) engine.eval("var count1 = 3; var count2 = 6; count1 < 5; ");
		System.out.println(result);
	}
	
	public void execute(JobContext jobContext) throws Exception {
		ScriptEngineManager factory = new ScriptEngineManager();
		// create a JavaScript engine
		ScriptEngine engine = factory.getEngineByName("JavaScript");
		String script = "";
		for (String key: jobContext.allParameters.keySet()) {
			String value = jobContext.allParameters.get(key);
			// Values are inserted as raw script text, so a string parameter must already be a
			// quoted JavaScript literal; for count=42 this emits "var count = 42; ".
			script += "var "+key + " = "+value+"; ";
		}
		script += expression+";";
		jobContext.workflowctx().out(this, "Evaluating Script : "+script);
		// The script's value is that of its last statement, the expression, so a non-boolean
		// result fails the cast with ClassCastException.
		Boolean result = (Boolean) engine.eval(script);
		jobContext.workflowctx().out(this, "Script Evaluation Result : "+result);
		System.out.println(result);
		if (result) {
			// Output index 0 is the true branch and index 1 the false branch; the same data frame
			// goes to whichever branch is chosen.
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame,0);
		} else {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame,1);
		}
	}
	
}
