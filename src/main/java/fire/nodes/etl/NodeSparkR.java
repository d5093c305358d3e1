/*
 * Holds R code and an output column description, while execute forwards the incoming dataset
 * unchanged to the next nodes. getOutputSchema reports only the columns set in the three output
 * arrays.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeSparkR extends Node implements Serializable {

    private static final long serialVersionUID = 1L;

  	public String code = "some R code";
  	
  	/**
  	 * Read together by getOutputSchema, where the entry at each index describes one output column.
  	 * All three are empty by default.
  	 */
  	public String[] outputColNames = new String[0];
	public  FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
	public String[] outputColFormats = new String[0];
  	
  	public NodeSparkR() {

    }

    public NodeSparkR(int id, String name) {
        super(id,name);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        
        Dataset<Row> outDF = null;
      		
		if (outDF != null) {
			    passDataFrameToNextNodesAndExecute(jobContext, outDF);	
		} else {
			    passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}      		
    }
    
    @Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
			    	
    	FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
			    	
		schema.setColMLTypes();
		
		return schema;
	}
}
