/*
 * Fits Spark PCA on the incoming frame to find the top k principal components, appends the
 * projected vectors as outputCol and forwards the frame. getOutputSchema declares that vector
 * column.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.PCA;
import org.apache.spark.ml.feature.PCAModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Projects the vectors of the input column onto their top k principal components.
 */
public class NodePCA extends NodeEstimator implements Serializable
{

    private static final long serialVersionUID = 1L;

    public String inputCol;
    public String outputCol;    
    public int k;    

    public NodePCA() {
    }

    public NodePCA(int id, String name) {
        super(id, name);
    }
    @Override
    public void execute(JobContext jobContext) throws Exception {

        PCA pca = new PCA();
        pca.setInputCol(inputCol);
        pca.setOutputCol(outputCol);
        // k defaults to 0 in the field and Spark's PCA accepts only k of at least 1, so k must be
        // configured before execution.
        pca.setK(k);
        
        // Fitting scans the whole frame, so the components come from the same data that is then
        // projected, and they are recomputed on every execution.
        PCAModel pcaModel = pca.fit(dataFrame);
    	Dataset<Row> outDf = pcaModel.transform(dataFrame);
        passDataFrameToNextNodesAndExecute(jobContext, outDf);
            
    }

	@Override
	public FireSchema getOutputSchema( Workflow workflow, FireSchema inputSchema )
    {
    	inputSchema.addColumn( outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT );
    	
    	return
    		inputSchema;
    }
}
