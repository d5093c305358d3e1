/*
 * Scales each vector in the input column to unit p-norm. execute either hands the configured Spark
 * Normalizer downstream, so that a connected pipeline applies it later, or applies it itself and
 * forwards the transformed frame. getOutputSchema declares the added vector column.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.Normalizer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Normalizes vectors of the input column to unit p-norm.
 * The normalizer is handed to a connected pipeline if there is one,
 * otherwise it is applied to the data frame directly.
 */
public class NodeNormalizer extends NodeTransformer implements Serializable
{

    private static final long serialVersionUID = 1L;

    public String inputCol;
    public String outputCol;
    public double p = 2;
    
    public NodeNormalizer() {
    }

    public NodeNormalizer(int id, String name) {
        super(id, name);
    }
    @Override
    public void execute(JobContext jobContext) throws Exception {

        Normalizer normalizer = new Normalizer();
        normalizer.setInputCol(inputCol);
        normalizer.setOutputCol(outputCol);
        // Spark's Normalizer already defaults to p = 2, so the setter runs only for other values.
        // For example, p = 1 divides [3, 1] by 4, giving [0.75, 0.25].
        if(p != 2)
        	normalizer.setP(p);
        	
        boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, normalizer);
        boolean passedParamMap = passParamMapToNextNodes(jobContext, normalizer);
        // The transform runs here only when neither call reports a taker downstream. Otherwise the
        // frame goes on unchanged, because the stage is applied later by the node that took it.
        if (passedToPipeline == false && passedParamMap == false) {
        	Dataset<Row> outDf = normalizer.transform(dataFrame);
        	passDataFrameToNextNodesAndExecute(jobContext, outDf);
        } else {
        	passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        }
    }
    
    @Override
    public FireSchema getOutputSchema( Workflow workflow, FireSchema inputSchema )
    {
    	inputSchema.addColumn( outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT );
    	
    	return inputSchema;
    }
    
}
