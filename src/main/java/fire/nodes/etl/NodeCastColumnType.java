/*
 * Workflow node that casts the listed columns to one target type, either in place or into extra
 * columns suffixed -new. execute checks that every name exists, ignoring case, then castColumns
 * applies the casts one column at a time. getOutputSchema reports the matching schema change.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeCastColumnType extends Node implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory
			.getLogger(NodeCastColumnType.class);

	/**
	 * Must be non-empty; blank entries are skipped.
	 */
	public String[] inputCols;
	public FireSchema.Type outputColType = FireSchema.Type.STRING;
	public boolean replaceExistingCols = true;

	public NodeCastColumnType() {
	}

	public NodeCastColumnType(int id, String name) {
		super(id, name);
	}

	public NodeCastColumnType(int id, String name, String colNames, FireSchema.Type outputType) {
		this(id, name);
		// Split on single spaces, so two adjacent spaces leave a blank entry, which castColumns
		// then skips.
		this.inputCols = colNames.split(" ");
		this.outputColType = outputType;
	}

	public void execute(JobContext jobContext) throws Exception {
		if (inputCols == null || inputCols.length == 0) {
			throw new Exception("Input Column Name not specified");
		}
		
		String[] colNames = dataFrame.columns();
		ArrayList<String> lowerColNames = new ArrayList<>();
		for(String s : colNames){
			lowerColNames.add(s.toLowerCase());
		}
		// Names are compared in lower case, so AGE matches a column named age.
		for(String s : inputCols){
			if(!lowerColNames.contains(s.toLowerCase())){
				throw new Exception("column name " + s+ " does't exist");
			}
		}
		
		Dataset<Row> outDf = castColumns(dataFrame);
		
		passDataFrameToNextNodesAndExecute(jobContext, outDf);
	}
	
	public Dataset<Row> castColumns(Dataset<Row> inDf) throws Exception{
		int i = 0;
		Dataset<Row> castDf = null;
		DataType dataType = FireSchema.getSparkSQLType(outputColType);
		for (String colName : inputCols) {
			
			if (colName.trim().length() == 0) {
				i++;
				continue;
			}
			
			if(replaceExistingCols){
				// The cast goes into a temporary colName-new column, the original is dropped and
				// the temporary column is renamed back, so the replaced column ends up last in the
				// column order.
				castDf = inDf.withColumn(colName + "-new", inDf.col(colName).cast(dataType)).drop(colName).withColumnRenamed(colName + "-new", colName);
			}
			else{
				// Keeps the original column and appends the cast copy as colName-new.
				castDf = inDf.withColumn(colName + "-new", inDf.col(colName).cast(dataType));
			}
			
			// Each cast builds on the previous result, so every listed column is cast.
			inDf = castDf;
			i++;
		}
		return inDf;
	}
	

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		int i = 0;
		FireSchema.Type[] columnTypes = inputSchema.getColTypes();

		// In replace mode the target type is written into the array from getColTypes at the
		// column's index; otherwise one -new column is added for each name.
		if(replaceExistingCols){
			for (String colName : inputCols) {
				if (colName.trim().length() == 0) {
					i++;
					continue;
				}
				
				int colIdx = inputSchema.getColIdx(colName);
				
				columnTypes[colIdx] = outputColType;
	
				i++;
			}
		}
		else{
			for (String colName : inputCols) {
				if (colName.trim().length() == 0) {
					i++;
					continue;
				}
				
				inputSchema.addColumn(colName + "-new", outputColType, FireSchema.MLType.NUMERIC);
	
				i++;
			}
		}

		return inputSchema;
	}
}
