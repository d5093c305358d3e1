package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.Tokenizer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * User can specify the column name (input) on which tokenization has to be performed. 
 * Tokenization is mainly done to separate the words from list of unstructured data(paragraphs)
 */
public class NodeTokenizer extends NodeTransformer implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public String inputCol = "doc";//input column name
	public String outputCol = "words"; //output column after transformation
	
	/**
	 * Empty constructor for serialization/deserialization of the class
	 */
	public NodeTokenizer(){
		super();
	}
	/**
	 * This constructor gets the nodeid and nodename
	 * and passes them to its super constructor 
	 * @param nodeid : nodeId in the workflow
	 * @param nm : name of the node in the workflow
	 */
	public NodeTokenizer(int nodeid,String nm){
		super(nodeid, nm);
	}
	
	/**
	 * This method separates the words from the list of paragraphs so that it becomes easier
	 * to run the ML algorithms on these words
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {

		Tokenizer tokenizer = new Tokenizer()
				.setInputCol(inputCol).setOutputCol(outputCol);

		// When a downstream pipeline or param map takes the tokenizer, the frame is passed on
		// untransformed so the stage is not applied twice.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, tokenizer);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, tokenizer);
		//case when there is no inter/outer estimator
		if(!passedToPipeline && !passedParamMap) {
			// With no input frame, the next nodes still run, receiving null.
			if(dataFrame!=null){
				Dataset<Row> newdf = tokenizer.transform(dataFrame);
				passDataFrameToNextNodesAndExecute(jobContext, newdf);
			}
			else{
				executeNextNodes(jobContext, dataFrame);
			}
		}
		//case wherein there is inter/outer estimator
		else {
			//pass the data frame (rather than output of the current node) to the subsequent nodes
			//to avoid multiple transformations by multiple transformers
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
	}
	@Override
	/**
	 * Method takes in workflow and inputSchema, 
	 * by using method addColumn whose parameters are (columnName, columnType, columnMLType),
	 * columnName is set to outputCol
	 * columnType is set to Array
	 * columnMLType is set to Text
	 * Returns the schema with the new column.
	 */
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// The output column is a text array because the tokenizer emits lowercase words split on
		// whitespace.
		inputSchema.addColumn(outputCol, FireSchema.Type.ARRAY, FireSchema.MLType.TEXT);
		return inputSchema;
	}

}
