/*
 * Bins a continuous column into quantile buckets. Spark's QuantileDiscretizer is fitted on the
 * incoming frame to choose split points. The fitted model then writes each row's bucket index to
 * outputCol, and the frame is forwarded. getOutputSchema declares that index as a numeric DOUBLE
 * column.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.QuantileDiscretizer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Bins a continuous input column into the given number of quantile buckets.
 */
public class NodeQuantileDiscretizer extends NodeTransformer implements Serializable
{

    private static final long serialVersionUID = 1L;

    public String inputCol;
    public String outputCol;    
    /**
     * Spark's default of 2 unless configured. Spark requires at least 2 buckets.
     */
    public int numBuckets = 2;    

    public NodeQuantileDiscretizer() {
    }

    public NodeQuantileDiscretizer(int id, String name) {
        super(id, name);
    }
    @Override
    public void execute(JobContext jobContext) throws Exception {

        QuantileDiscretizer qDiscretizer = new QuantileDiscretizer();
        qDiscretizer.setInputCol(inputCol);
        qDiscretizer.setOutputCol(outputCol);
        
        
        // For example, numBuckets = 4 yields bucket indices 0.0, 1.0, 2.0 and 3.0 in the output
        // column.
        if(numBuckets != 2)
        	qDiscretizer.setNumBuckets(numBuckets);

    	// Fitting computes approximate quantiles over the whole frame, so the split points depend
    	// on this data and are recomputed on every execution.
    	Dataset<Row> outDf = qDiscretizer.fit(dataFrame).transform(dataFrame);
        passDataFrameToNextNodesAndExecute(jobContext, outDf);
            
    }

	@Override
	public FireSchema getOutputSchema( Workflow workflow, FireSchema inputSchema )
    {
    	inputSchema.addColumn( outputCol, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC );
    	
    	return inputSchema;
    }
}
