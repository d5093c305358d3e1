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
		this.inputCols = colNames.split(" ");
		this.outputColType = outputType;
	}

	public void execute(JobContext jobContext) throws Exception {
		if (inputCols == null || inputCols.length == 0) {
			throw new Exception("Input Column Name not specified");
		}
		
		String[] dfColName = dataFrame.columns();
		ArrayList<String> dfColName_lower = new ArrayList<>();
		for(String s : dfColName){
			dfColName_lower.add(s.toLowerCase());
		}
		for(String s : inputCols){
			if(!dfColName_lower.contains(s.toLowerCase())){
				throw new Exception("column name " + s+ " does't exist");
			}
		}
		
		Dataset<Row> outDf = dfHelper(dataFrame);
		
		passDataFrameToNextNodesAndExecute(jobContext, outDf);
	}
	
	public Dataset<Row> dfHelper(Dataset<Row> inDf) throws Exception{
		int i = 0;
		Dataset<Row> df1 = null;
		DataType dataType = FireSchema.getSparkSQLType(outputColType);
		for (String cn : inputCols) {
			
			if (cn.trim().length() == 0) {
				i++;
				continue;
			}
			
			if(replaceExistingCols){
				df1 = inDf.withColumn(cn + "-new", inDf.col(cn).cast(dataType)).drop(cn).withColumnRenamed(cn + "-new", cn);
			}
			else{
				df1 = inDf.withColumn(cn + "-new", inDf.col(cn).cast(dataType));
			}
			
			inDf = df1;
			i++;
		}
		return inDf;
	}
	

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		int i = 0;
		FireSchema.Type[] columnTypes = inputSchema.getColTypes();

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
