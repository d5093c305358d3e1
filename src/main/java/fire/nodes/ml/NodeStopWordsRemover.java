package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.StopWordsRemover;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * User can specify input and output column names, also the list of words to be removed 
 * so that the ML algorithms can run efficiently on the dataset.
 */
public class NodeStopWordsRemover extends NodeTransformer implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String inputCol = "text"; //input column name
	public String outputCol = "removed";//output columns after the transformation
	public boolean  caseSensitive = false; // false by default
	public String stopWords = null; // list of words to be removed
	
	/**
	 * Empty constructor for serialization/deserialization of the class
	 */
	public NodeStopWordsRemover(){
		super();
	}
	
	/**
	 * This constructor gets the nodeid and nodename
	 * and passes them to its super constructor 
	 * @param nodeid : nodeId in the workflow
	 * @param nm : name of the node in the workflow
	 */
	public NodeStopWordsRemover(int nodeid,String nm){
		super(nodeid, nm);
	}
	
	/**
	 * This method removes the list of stopWords/ignored words given by the user 
	 * from the inputCol to the outputCol columns
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {
		StopWordsRemover remover = new StopWordsRemover()
			.setInputCol(inputCol)
			.setOutputCol(outputCol);
		// Matching is case-insensitive unless caseSensitive is set.
		if(caseSensitive) {
			remover.setCaseSensitive(true);
		}
		// A blank stopWords value keeps the remover's default stop word list.
		if(stopWords!=null && stopWords.trim().length()>0) {
			// All whitespace is removed before splitting on commas, so "a, b ,c" gives "a", "b",
			// "c" and multi-word phrases are merged into one token.
			String compactStopWords = stopWords.replaceAll("\\s+","");
			String[] stopWordsArr = compactStopWords.split(",");
			remover.setStopWords(stopWordsArr);
		}

		// If the remover is handed to a downstream pipeline or param map, that consumer applies
		// it, so it is not applied here as well.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, remover);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, remover);

		//case when there is no inter/outer estimator
		if(!passedToPipeline && !passedParamMap) {
			Dataset<Row> newdf = remover.transform(dataFrame);
			passDataFrameToNextNodesAndExecute(jobContext, newdf);
		}
		//case wherein there is inter/outer estimator
		else {
			//pass the data frame (rather than output of the current node) to the subsequent nodes
			//to avoid multiple transformations by multiple transformers
			
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}

	}

	/**
	 * Determines how the output schema of this node will be using the
	 * input schema from its preceding node.
	 * The new columns added to the dataFrame is also added to the FireSchema(immediate output from the current node)
	 * @param workflow :deserialized workflow given by the user.
	 * @param inputSchema :immediate input schema from preceding node.
	 * @return :updated schema columns specifying the type.
	 */
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// The output column is declared as a text array because the remover emits an array of
		// remaining words.
		inputSchema.addColumn(outputCol, FireSchema.Type.ARRAY, FireSchema.MLType.TEXT);
		return inputSchema;
	}
}
