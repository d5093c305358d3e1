package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.RFormula;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Builds features and label columns from an R model formula.
 * The formula is handed to a connected pipeline if there is one,
 * otherwise it is fitted and applied to the data frame directly.
 */
public class NodeRFormula extends NodeEstimator implements Serializable
{

    private static final long serialVersionUID = 1L;

    public String formula;
    public String featuresCol;
    public String labelCol;
    
    public NodeRFormula() {
    }

    public NodeRFormula(int id, String name) {
        super(id, name);
    }
    @Override
    public void execute(JobContext jobContext) throws Exception {

        RFormula rFormula = new RFormula();
        rFormula.setFormula( formula );
        rFormula.setFeaturesCol( featuresCol );
        rFormula.setLabelCol( labelCol );

        // Both hand-offs always run. The formula is fitted here only when neither one reached a
        // receiving node.
        boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, rFormula);
        boolean passedParamMap = passParamMapToNextNodes(jobContext, rFormula);
        if (passedToPipeline == false && passedParamMap == false) {
        	// Fitting learns the formula's terms, such as categorical levels, from this frame
        	// before transforming it.
        	Dataset<Row> outDf = rFormula.fit( dataFrame ).transform( dataFrame );
            passDataFrameToNextNodesAndExecute(jobContext, outDf);
        } else {
        	passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        }

            
    }

    @Override
	public FireSchema getOutputSchema( Workflow workflow, FireSchema inputSchema )
    {
    	// The features column is added as a vector column.
    	inputSchema.addColumn( featuresCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT );
    	
    	return
    		inputSchema;
    }
}
