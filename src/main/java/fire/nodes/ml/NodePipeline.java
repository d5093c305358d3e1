package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.util.ArrayList;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.param.ParamMap;

/**
 * Node connects instances of {@link NodePipelineStage} to a sequence of stages.
 * 
 */
public class NodePipeline extends NodeEstimator 
{

    private static final long serialVersionUID = 1L;
    
    /**
     * The list containing all pipeline stages that are connected to this node.
     **/
    public transient ArrayList< PipelineStage > stages = new ArrayList< PipelineStage >( );

    /**
     * Parameter maps collected from upstream stages. They are copied into one grid when the node
     * executes.
     */
    public transient ArrayList< ParamMap > paramMaps = new ArrayList< ParamMap >( );

    public NodePipeline( )
    {
    	super( );
    }
    
    /**
     * Constructs a new instance of {@link NodePipeline}.
     * 
     * @param nodeId
     *        The id of the node.
     * @param nodeName
     *        The name of the node.
     **/
    public NodePipeline( int nodeId, String nodeName )
    { 
        super( nodeId, nodeName ); 
    }
	
	/**
	 * Adds a pipeline stage.
	 * 
	 * @param pipelineStage
	 *        The pipeline stage that will be added to the pipeline.
	 **/
	public void addPipelineStage( PipelineStage pipelineStage )
	{
        stages.add( pipelineStage );
	}
	
	/**
	 * A null or empty array adds nothing. Maps are appended in order, and duplicates are kept.
	 */
	public void addParamMaps( ParamMap[ ] arr )
	{
		if( arr == null || arr.length == 0 )
		{
			return;
		}

		for( int i = 0; i < arr.length; i++ )
		{
			paramMaps.add( arr[ i ] );
		}
	}
	
	/**
	 * Passes the parameter map to the following {@link Node}s.
	 * 
	 * @param jobContext
	 * 			  The job context containing information about the job.
	 * @param paramGrid
	 * 			  A array of parameter maps which will be passed to the following {@link Node}s.
	 **/
	@Override
	public boolean passParamMapToNextNodes( JobContext jobContext, ParamMap[ ] paramGrid )
	{
        // Only the first next node is inspected, because the loop returns on its first pass either
        // way.
        for( Node nextNode : nextNodes )
        {
        	if( nextNode instanceof NodeEvaluator )
        	{
        		NodeEvaluator predictionEvaluator = ( NodeEvaluator )nextNode;
                return predictionEvaluator.passParamMapToNextNodes( jobContext, paramGrid );
        	}
            
            return false;
        }
        
        return false;
	}

	/**
	 * Passes the collected parameter maps to the following {@link Node}s.
	 * 
	 * @param jobContext
	 * 			  The job context containing information about the job.
	 **/
	public boolean passParamMapToNextNodes( JobContext jobContext )
	{
		// The list is copied in order. An empty list gives an empty grid.
		ParamMap[ ] paramGrid = new ParamMap[ paramMaps.size( ) ];
		
		for( int i = 0; i < paramMaps.size( ); i++ )
		{
			paramGrid[ i ] = paramMaps.get( i );
		}
		
        return passParamMapToNextNodes( jobContext, paramGrid );
	}

	@Override
	public boolean passEstimatorToNextNodes( JobContext jobContext, Estimator estimator )
	{
        // Every next node is scanned, and only the first evaluator found receives the estimator.
        for( Node nextNode : nextNodes )
        {
        	if( nextNode instanceof NodeEvaluator )
        	{
        		NodeEvaluator predictionEvaluator = ( NodeEvaluator )nextNode;
        		predictionEvaluator.passEstimatorToNextNodes( jobContext, estimator );
        		
        		return true;
        	}
        }

        return false;
	}
	
    @Override
	public void execute( JobContext jobContext ) throws Exception 
	{
		Pipeline pipeline = new Pipeline( );
		
		PipelineStage[ ] stagesArr = new PipelineStage[ stages.size( ) ];
		
		// Stage order follows the order in which upstream nodes called addPipelineStage.
		stagesArr = stages.toArray( stagesArr );

		pipeline.setStages( stagesArr );

		// If either hand-off reached an evaluator, fitting is left to it and the data passes on
		// unfitted.
		boolean passedEstimator = passEstimatorToNextNodes( jobContext, pipeline );
        boolean passedParamMap = passParamMapToNextNodes( jobContext );
        
        if( passedEstimator == false && passedParamMap == false )
        {
            // Without a data frame no model is fitted, but next nodes are still executed.
            if( dataFrame != null )
            {
				PipelineModel model = pipeline.fit( dataFrame );
				// The model is recorded in the workflow context before next nodes receive it.
				jobContext.workflowctx( ).outPipelineModel( this, model );
				passSparkMLModelToNextNodes( jobContext, model );

                passDataFrameToNextNodes( jobContext, dataFrame );
                
            }
            executeNextNodes( jobContext, dataFrame );
            
            return;
        }
        
        passDataFrameToNextNodesAndExecute( jobContext, dataFrame );
	}

}
