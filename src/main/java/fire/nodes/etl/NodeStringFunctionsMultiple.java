/*
 * Applies a separately chosen string function to each listed column, one column at a time, and
 * passes the result on. For index i, functions_2[i] names the function and replaceExistingCols[i]
 * decides whether the result overwrites inputCols[i] or sits beside it under a suffixed name.
 * getOutputSchema reports the suffixed string text columns for the entries that are not replaced.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeStringFunctionsMultiple extends NodeETL implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public String[] inputCols;

	/**
	 * Function names, one per input column in the same order. They are lower-cased before lookup,
	 * so "UPPER" works, while an unknown name throws IllegalArgumentException from valueOf. The
	 * array needs at least as many entries as inputCols.
	 */
	public String[] functions_2;

	/**
	 * Optional. Only an entry equal to "true" after trimming replaces, so "TRUE", "yes" or a
	 * missing array keep the original. When the array is present it needs an entry for every input
	 * column.
	 */
	public String[] replaceExistingCols;

	public NodeStringFunctionsMultiple() {

	}

	public NodeStringFunctionsMultiple(int id, String name) {
		super(id, name);
	}

	public NodeStringFunctionsMultiple(int id, String name, String[] inputCols, String[] stringFunctions) {
		super(id, name);
		this.inputCols = inputCols;
		this.functions_2 = stringFunctions;
	}
	
	public NodeStringFunctionsMultiple(int id, String name, String[] inputCols, String[] stringFunctions, String[] replaceExistingCols) {
		super(id, name);
		this.inputCols = inputCols;
		this.functions_2 = stringFunctions;
		this.replaceExistingCols = replaceExistingCols;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = dataFrame;
		
		// Each step reads from df, the result so far, so a column listed twice is processed in
		// sequence. For example, name with trim and then upper, both replacing, ends as the
		// trimmed, upper-cased value.
		for(int i=0;i<inputCols.length;i++){
			StringFunction stringFunction = StringFunction.valueOf((functions_2[i]).toLowerCase());
			boolean replace = false;
			if (replaceExistingCols != null && replaceExistingCols[i] != null && replaceExistingCols[i].trim().equals("true")) replace = true; 
			switch (stringFunction) {
			case trim:
				df = df.withColumn(inputCols[i] + "_" + stringFunction.getName(), functions.trim(df.col(inputCols[i])));
				if(replace == true){
					// Each replacement happens right away, so the replaced column moves to the end
					// of the row. With columns a, b, c and a replaced, the order becomes b, c, a.
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i] + "_" + stringFunction.getName(), inputCols[i]);
				}
				break;
				
			case upper:
				df = df.withColumn(inputCols[i] + "_" + stringFunction.getName(), functions.upper(df.col(inputCols[i])));
				if(replace == true){
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i] + "_" + stringFunction.getName(), inputCols[i]);
				}
				break;
				
			case lower:
				df = df.withColumn(inputCols[i] + "_" + stringFunction.getName(), functions.lower(df.col(inputCols[i])));
				if(replace == true){
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i] + "_" + stringFunction.getName(), inputCols[i]);
				}
				break;
				
			case lefttrim:
				df = df.withColumn(inputCols[i] + "_" + stringFunction.getName(), functions.ltrim(df.col(inputCols[i])));
				if(replace == true){
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i] + "_" + stringFunction.getName(), inputCols[i]);
				}
				break;
				
			case righttrim:
				df = df.withColumn(inputCols[i] + "_" + stringFunction.getName(), functions.rtrim(df.col(inputCols[i])));
				if(replace == true){
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i] + "_" + stringFunction.getName(), inputCols[i]);
				}
				break;
				
			case removewhitespace:
				// Any run of whitespace is removed, so "a b\tc" becomes "abc".
				df = df.withColumn(inputCols[i] + "_" + stringFunction.getName(), functions.regexp_replace(df.col(inputCols[i]), "[\\s\\s]+", ""));
				if(replace == true){
					df = df.drop(inputCols[i]);
					df = df.withColumnRenamed(inputCols[i] + "_" + stringFunction.getName(), inputCols[i]);
				}
				break;
				
			default:
				throw new Exception("Specify the math function");
			}
		}
		
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		for (int i = 0; i < inputCols.length; i++) {
			boolean replace = false;
			if (replaceExistingCols != null && replaceExistingCols[i] != null && replaceExistingCols[i].trim().equals("true")) replace = true;
			// Any replace entry other than "true" adds one string text column named after the
			// column and the configured function text.
			if (!replace) {
				inputSchema.addColumn(inputCols[i] + "_" + functions_2[i], FireSchema.Type.STRING, FireSchema.MLType.TEXT);
			}
		}
		return inputSchema;
	}
}
