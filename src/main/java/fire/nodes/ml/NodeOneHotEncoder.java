/*
 * One-hot encodes several categorical columns, one Spark OneHotEncoder per input/output pair,
 * fitting each on the current frame and chaining the results. Column names arrive as
 * space-separated strings that the constructor splits. A blank output name marks its input to be
 * skipped, and getOutputSchema follows the same rule when it declares the new vector columns.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.OneHotEncoder;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.mutable.HashSet;

public class NodeOneHotEncoder extends NodeTransformer implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(NodeOneHotEncoder.class);
    private static final long serialVersionUID = 1L;
    public String[] inputCols;
    public String[] outputCols;
    
    public NodeOneHotEncoder() {
    }

    public NodeOneHotEncoder(int nodeId, String nodeName, String columnNames, String newColumnNames) {
        super(nodeId, nodeName);
        // Splitting on single spaces turns a double space into an empty entry. For example, "a b
        // c" with "x  z" gives outputs ["x", "", "z"], so column b is skipped.
        inputCols = columnNames.trim().split(" ");
		outputCols = newColumnNames.trim().split(" ");
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
    	// Check for duplicate columns
    	HashSet<String> hashSet = new HashSet<String>();
		// Scala's mutable HashSet.add returns false for an element that is already present, so a
		// repeated input name throws before any encoding.
		for (String colName : inputCols) {
			if (!hashSet.add(colName)) {
				throw new IllegalArgumentException("selected " + colName
						+ " column, has more than one entry.");
			}
		}
		// On a length mismatch the error is only logged, and the method returns without forwarding
		// any frame or executing the next nodes.
		if (inputCols.length!= outputCols.length) {
			logger.error("number of input column should be equal to number of output column");
			return;
		}
    	for (int i=0; i<inputCols.length; i++)
        {
            if(outputCols[i].trim().length()==0){
            	logger.info("Skipping column : "+inputCols[i]);
            	continue;
            }
        	logger.info("Encoding column : "+inputCols[i]);
        	OneHotEncoder encoder = new OneHotEncoder();

            encoder.setInputCol(inputCols[i]);
            encoder.setOutputCol(outputCols[i]);

        	Dataset<Row> encoded = encoder.fit(dataFrame).transform(dataFrame);
        	// Reassigning dataFrame means each later column is encoded on a frame that already
        	// holds the earlier outputs.
        	dataFrame = encoded;
 
        }
        logger.info("Finished NodeOneHotEncoder");

		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }

	@Override
	public FireSchema getOutputSchema( Workflow workflow, FireSchema inputSchema )
    {
		for (int i=0; i<outputCols.length; i++)
		{
			if (outputCols[i].trim( ).length( ) > 0) {
				inputSchema.addColumn( outputCols[ i ], FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT );
			}
		}

    	return inputSchema;
    }

}
