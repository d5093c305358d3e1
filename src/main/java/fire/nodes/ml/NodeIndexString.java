package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.IndexToString;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Maps a numeric index column back to its original labels with Spark's IndexToString.
 */
public class NodeIndexString extends NodeTransformer implements Serializable{
	
	public String inputCol;
	public String outputCol;
	
	public NodeIndexString() {
	}
	
	/**
	 * categoryIndex becomes the input column and originalCategory the output column.
	 */
	public NodeIndexString(int id, String name,String categoryIndex, String originalCategory) {
		super(id, name);
		this.inputCol = categoryIndex;
		this.outputCol = originalCategory;
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		
		Dataset<Row> df;
		
		//create a new IndexToString
		IndexToString converter = new IndexToString();
		converter.setInputCol(inputCol);
		converter.setOutputCol(outputCol);
	    
	    // Both hand-offs always run, so the converter can reach both pipeline and param-map
	    // consumers.
	    boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, converter);
	    
	    boolean passedParamMap = passParamMapToNextNodes(jobContext, converter);
	    
	    //if passed on as a pipeline stage or param map, don't transform dataFrame, only pass it as it is to next node
	    if(passedToPipeline==false && passedParamMap==false) {
		    
		    df = converter.transform(dataFrame);
		    
		    //pass this dataFrame to next node and execute next node
			passDataFrameToNextNodesAndExecute(jobContext, df);
	    }
	    else {
	    	// Here the output column is not added; the input frame goes on unchanged.
	    	passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	    }

	}
	
	@Override
	public FireSchema getOutputSchema(Workflow wf, FireSchema inputSchema) {
		inputSchema.addColumn(outputCol, FireSchema.Type.STRING,FireSchema.MLType.TEXT);
		return inputSchema;
	}	
}
