/*
 * Parses a string column with a date-time pattern into Unix time in seconds and appends it under a
 * new name, keeping every input column. validate runs first and rejects a missing or empty dataset
 * and a blank column name or pattern. getOutputSchema adds the new column as a long numeric.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeStringToUnixTime extends NodeETL implements Serializable{

	private static final long serialVersionUID = 1L;

	public String inputColName;
	public String inputColFormat;
	public String outputColName;

	public NodeStringToUnixTime() {

	}

	public NodeStringToUnixTime(int id, String name) {
		super(id, name);
	}

	public void validate() throws Exception{
		// isEmpty runs a Spark job on the input, so an empty dataset stops the node here instead
		// of giving an empty result.
		if(null == this.dataFrame || (null != this.dataFrame && this.dataFrame.rdd().isEmpty()))
			throw new Exception("input dataframe cannot be null or empty");
		
		if(StringUtils.isBlank(this.inputColName))
			throw new Exception("inputColName cannot be empty or null");
		
		if(StringUtils.isBlank(this.outputColName))
			throw new Exception("outputColName cannot be empty or null");
		
		if(StringUtils.isBlank(this.inputColFormat))
			throw new Exception("inputColFormat cannot be empty or null");
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> result = null;
		this.validate();
		// Spark 3 parses patterns strictly; the 2.x parser keeps lenient dates like 1/2/2020 and "a"
		jobContext.session().conf().set("spark.sql.legacy.timeParserPolicy", "LEGACY");
		// Values that do not match the pattern become null. For example, "2020-01-02" with
		// "yyyy-MM-dd" gives the seconds at midnight in the session time zone.
		result = this.dataFrame.select(new Column[]{functions.col("*"),functions.unix_timestamp(this.dataFrame.col(this.inputColName), this.inputColFormat).alias(this.outputColName)});
		this.passDataFrameToNextNodesAndExecute(jobContext, result);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		inputSchema.addColumn(this.outputColName, FireSchema.Type.LONG, FireSchema.MLType.NUMERIC);
		return inputSchema;
	}
}
