/*
 * Applies one string function (trim, upper, lower, left trim, right trim or whitespace removal) to
 * each chosen column, either beside the originals or in their place. execute adds one new column
 * per input, named after the column and the function. When replaceExistingCols is set, it then
 * drops the originals and renames the new columns back. getOutputSchema mirrors this by adding
 * string text columns only when the originals are kept.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeStringFunctions extends NodeETL implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Every name must exist in the incoming dataset; a missing name fails when its column is
	 * looked up.
	 */
	public String[] inputCols;

	/**
	 * A null value fails at the switch with a NullPointerException rather than reaching the
	 * default branch.
	 */
	public StringFunction stringFunction;

	/**
	 * True by default, so without configuration the originals are overwritten.
	 */
	public boolean replaceExistingCols  = true;

	public NodeStringFunctions() {

	}

	public NodeStringFunctions(int id, String name) {
		super(id, name);
	}

	public NodeStringFunctions(int id, String name, String[] inputCols, StringFunction stringFunction) {
		super(id, name);
		this.inputCols = inputCols;
		this.stringFunction = stringFunction;
	}
	
	public NodeStringFunctions(int id, String name, String[] inputCols, StringFunction stringFunction, boolean replaceExistingCols) {
		super(id, name);
		this.inputCols = inputCols;
		this.stringFunction = stringFunction;
		this.replaceExistingCols = replaceExistingCols;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = dataFrame;
		switch (stringFunction) {
		case trim:
			for(int i=0;i<inputCols.length;i++){
				// The new columns are built from the original dataset's columns, which df still
				// holds at this point. Each new name is the column name, an underscore and the
				// function's string form.
				df = df.withColumn(inputCols[i] + "_" + stringFunction, functions.trim(dataFrame.col(inputCols[i])));
			}
			if(replaceExistingCols){
				// withColumn appended the new columns at the end, so after the drop and renames
				// the replaced columns sit at the end of the row in inputCols order. With columns
				// a, b, c and b replaced, the result is a, c, b.
				df = df.drop(inputCols);
				for(int i=0;i<inputCols.length;i++){
					df = df.withColumnRenamed(inputCols[i] + "_" + stringFunction, inputCols[i]);
				}
			}
			break;
			
		case upper:
			for(int i=0;i<inputCols.length;i++){
				df = df.withColumn(inputCols[i] + "_" + stringFunction, functions.upper(dataFrame.col(inputCols[i])));
			}
			if(replaceExistingCols){
				df = df.drop(inputCols);
				for(int i=0;i<inputCols.length;i++){
					df = df.withColumnRenamed(inputCols[i] + "_" + stringFunction, inputCols[i]);
				}
			}
			break;
			
		case lower:
			for(int i=0;i<inputCols.length;i++){
				df = df.withColumn(inputCols[i] + "_" + stringFunction, functions.lower(dataFrame.col(inputCols[i])));
			}
			if(replaceExistingCols){
				df = df.drop(inputCols);
				for(int i=0;i<inputCols.length;i++){
					df = df.withColumnRenamed(inputCols[i] + "_" + stringFunction, inputCols[i]);
				}
			}
			break;
			
		case lefttrim:
			for(int i=0;i<inputCols.length;i++){
				df = df.withColumn(inputCols[i] + "_" + stringFunction, functions.ltrim(dataFrame.col(inputCols[i])));
			}
			if(replaceExistingCols){
				df = df.drop(inputCols);
				for(int i=0;i<inputCols.length;i++){
					df = df.withColumnRenamed(inputCols[i] + "_" + stringFunction, inputCols[i]);
				}
			}
			break;
			
		case righttrim:
			for(int i=0;i<inputCols.length;i++){
				df = df.withColumn(inputCols[i] + "_" + stringFunction, functions.rtrim(dataFrame.col(inputCols[i])));
			}
			if(replaceExistingCols){
				df = df.drop(inputCols);
				for(int i=0;i<inputCols.length;i++){
					df = df.withColumnRenamed(inputCols[i] + "_" + stringFunction, inputCols[i]);
				}
			}
			break;
			
		case removewhitespace:
			for(int i=0;i<inputCols.length;i++){
				// The class matches any whitespace character and + takes whole runs, so "a b\tc"
				// becomes "abc".
				df = df.withColumn(inputCols[i] + "_" + stringFunction, functions.regexp_replace(dataFrame.col(inputCols[i]), "[\\s\\s]+", ""));
			}
			if(replaceExistingCols){
				df = df.drop(inputCols);
				for(int i=0;i<inputCols.length;i++){
					df = df.withColumnRenamed(inputCols[i] + "_" + stringFunction, inputCols[i]);
				}
			}
			break;
			
		default:
			throw new Exception("Specify the math function");
		}

		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// With replacement on, no column is added and the incoming schema is returned as it is,
		// because the results come back under their old names.
		for (int i = 0; i < inputCols.length; i++) {
			if (!replaceExistingCols) {
				inputSchema.addColumn(inputCols[i] + "_" + stringFunction, FireSchema.Type.STRING, FireSchema.MLType.TEXT);
			}
		}
		return inputSchema;
	}
}
