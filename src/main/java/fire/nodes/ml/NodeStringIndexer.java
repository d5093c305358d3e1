package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.ml.feature.StringIndexer;
import org.apache.spark.ml.feature.StringIndexerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.mutable.HashSet;

/**
 * This maps a string column of labels to a column of label indices.
 * The indices are in [0, numLabels), ordered by label frequencies.
 * 
 * https://spark.apache.org/docs/latest/ml-features.html#stringindexer
 */
public class NodeStringIndexer extends Node implements Serializable{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeStringIndexer.class);

	public String inputCols[];
	public String outputCols[];
	public String handleInvalid = null;
	public transient String labels[];

	/**
	 * Empty constructor for serialization/deserialization of the class
	 */
	public NodeStringIndexer(){
		super();
	}
	/**
	 * This constructor gets the nodeid, nodename and passes them to its super constructor 
	 * @param nodeid : nodeId in the workflow
	 * @param nm : name of the node in the workflow
	 */
	public NodeStringIndexer(int nodeid, String nm){
		super(nodeid, nm);
	}
	
	public NodeStringIndexer(int nodeid, String nm, String inputcols, String outputcols){
		super(nodeid, nm);
		this.inputCols = inputcols.trim().split(" ");
		this.outputCols = outputcols.trim().split(" ");
	}

	public NodeStringIndexer(int nodeid, String nm, String inputCols,String outputCols,String handleInvalid){
		this(nodeid, nm,inputCols,outputCols);
		this.handleInvalid=handleInvalid;
	}

	public void setLabels(String [] labels) {
		this.labels = labels;
	}
	public  String[] getLabels() {
		return this.labels;
	}

	/**
	 * This method converts String type of data to index value.
	 * @param jobContext job context
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {
		
		// Input columns must be unique, since each fitted model would overwrite the same indexed
		// column.
		HashSet<String> hashSet = new HashSet<String>();
		for(String colName : this.inputCols) {
			  if(!hashSet.add(colName)) {
			    throw new IllegalArgumentException("selected "+colName+" column, has more than one entry.");
			  }
			}

		// Inputs pair with outputs by position.
		if(this.inputCols.length!=this.outputCols.length) {
			throw new Exception("number of input column should be equal to number of output column");
		}
		StringIndexer indexer = new StringIndexer();
		if(this.handleInvalid!=null){
			indexer.setHandleInvalid(this.handleInvalid);
		}
		// Each column is fitted and transformed in turn on the already-transformed frame, so later
		// columns see earlier output columns.
		for(int i=0;i<inputCols.length;i++) {
			//case when no output column is given for this input column
			if(this.outputCols[i].trim().length()==0) {
				logger.info("Skipping column : "+this.inputCols[i]);
				continue;
			}
			logger.info("Indexing column : "+this.inputCols[i]);
			indexer.setInputCol(inputCols[i]);
			indexer.setOutputCol(outputCols[i]);
			StringIndexerModel model = indexer.fit(this.dataFrame);
			// labels keeps only the last indexed column's labels.
			setLabels(model.labels());
			Dataset<Row> indexed = model.transform(this.dataFrame);
			this.dataFrame = indexed;
			String[] label = model.labels();
			// create index to category
			Map<Double, String> indexToCategory = new HashMap<Double, String>();
			
			// Label k maps to index k as a double, matching the indexer's output, e.g. labels
			// ["a","b"] give 0.0 to "a" and 1.0 to "b".
			double index = 0.0;
			for(int k=0;k<label.length;k++) {
				indexToCategory.put(index, label[k]);
				index++;
			}
			
			jobContext.workflowctx().outStringIndexer(this, inputCols[i], indexToCategory);
		}		
		passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		for(int i=0;i<outputCols.length;i++) {
			// Only columns with a non-blank output name are added, mirroring the skip in execute.
			if(outputCols[i].trim().length()>0)
				inputSchema.addColumn(outputCols[i], FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC);
		}
		return inputSchema;
	}
}
