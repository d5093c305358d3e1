/*
 * Applies the node's model to the incoming frame and forwards both the model and the scored frame.
 * getOutputSchema works out, without running Spark, which columns scoring will add. It takes the
 * prediction column name from parent predictor nodes, then adds columns that depend on each
 * parent's kind, such as raw predictions and probabilities for classifiers, or topic distributions
 * for LDA.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.ml.Model;
import org.apache.spark.ml.clustering.KMeansModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node {@link NodeTransformer}
 * <p>
 * Applies a given model to a {@link org.apache.spark.sql.DataFrame} to add its predictions.
 *
 */
public class NodePredict extends NodeTransformer implements Serializable
{
    private static final Logger logger = LoggerFactory.getLogger(NodePredict.class);
    private static final long serialVersionUID = 1L;

    public NodePredict() {
    }

    public NodePredict(int id, String name) {
        super(id, name);
    }
    @Override
    public void execute(JobContext jobContext) throws Exception
	{
         // When there is no model, nothing is forwarded and the next nodes are not executed.
         if(mlmodel!=null){
             predictMLModel(jobContext);
             return;
         }
	}

    public void predictMLModel(JobContext jobContext) throws Exception {
        Model model = getMLModel();

        Dataset<Row> predictions = model.transform(dataFrame);
        // The k-means cost logged is the one of the training frame, kept in the model's summary.
        if (model instanceof KMeansModel) {
        	logger.info("Within Set Sum of Squared Errors = " + ( (KMeansModel) model ).summary().trainingCost());
        }

        // The model is passed before the frame because passing the frame also executes the next
        // nodes, which then already hold the model.
        passModelToNextNodes(jobContext, mlmodel);
        passDataFrameToNextNodesAndExecute(jobContext, predictions);
    }

    @Override
	public FireSchema getOutputSchema( Workflow workflow, FireSchema inputSchema )
    {
    	ArrayList< Node > parentNodes = workflow.getParentNodes( this );
    	// This is Spark's default prediction column name, used unless a parent predictor sets a
    	// non-blank one. The loop keeps scanning, so the last such parent wins. For example, a
    	// predictionCol of " score " becomes "score".
    	String predictionCol = "prediction";
    
    	for( int i = 0; i < parentNodes.size( ); i++ )
    	{
    		Node node = parentNodes.get( i );
    		if( node instanceof NodePredictor)
    		{
    			NodePredictor nodePredictor = ( NodePredictor )node;
    			
    			if(nodePredictor.predictionCol != null && nodePredictor.predictionCol.trim().length() > 0)
    			{
    				predictionCol = nodePredictor.predictionCol.trim();
    			}
    		}
    	}

    	// Add prediction column
    	inputSchema.addColumn( predictionCol, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC );


    	for( int i = 0; i < parentNodes.size( ); i++ )
    	{
    		Node node = parentNodes.get( i );

    		// Parents are scanned in order, and the first classifier or Gaussian mixture ends the
    		// scan. An LDA parent removes the prediction column and adds topicDistribution, but
    		// the scan continues.
    		if(node instanceof NodeLogisticRegression || node instanceof NodeDecisionTreeClassifier ||
		       node instanceof NodeRandomForestClassifier || node instanceof NodeGBTClassifier ||
		       node instanceof NodeXGBoostClassifier )
    		{
    			String modelRawPrediction = "rawPrediction";
    	    	inputSchema.addColumn( modelRawPrediction, FireSchema.Type.VECTORUDT, FireSchema.MLType.NUMERIC );
    	    	
    			String modelProbability = "probability";
    	    	inputSchema.addColumn( modelProbability, FireSchema.Type.VECTORUDT, FireSchema.MLType.NUMERIC );
    	    	break;
    		}
    		else if(node instanceof NodeLDA)
            {
                String topicDistribution = "topicDistribution";
                inputSchema.addColumn( topicDistribution, FireSchema.Type.VECTORUDT, FireSchema.MLType.NUMERIC );
                inputSchema.removeColumn(predictionCol);
            }

            if(node instanceof NodeGaussianMixture)
    		{
                // The column is removed and re-added to change its declared type from DOUBLE to
                // INTEGER.
                inputSchema.removeColumn(predictionCol);
    			inputSchema.addColumn(predictionCol, FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC );
    			inputSchema.addColumn("probability", FireSchema.Type.VECTORUDT, FireSchema.MLType.NUMERIC );
    			break;
    		}   
    	}
    	return inputSchema;
    }
    
}
