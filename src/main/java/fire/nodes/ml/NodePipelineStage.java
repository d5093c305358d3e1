package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.util.Iterator;

import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.ParamGridBuilder;

/**
 * Abstract node which is used to define a stage of a {@link NodePipeline}.
 * 
 */
public abstract class NodePipelineStage extends Node {

    private static final long serialVersionUID = 1L;
    
    public NodePipelineStage( )
    {
    	super( );
    }

    /**
     * Constructs a new instance of {@link NodePipelineStage}.
     * 
     * @param nodeId
     *        The id of the node.
     * @param nodeName
     *        The name of the node.
     **/
	public NodePipelineStage( int nodeId, String nodeName )
    {
        super( nodeId, nodeName );
    }

    /**
     * Builds an empty parameter grid and passes it to the following nodes.
     * 
     * @param jobContext
     * 			  The job context containing information about the job.
     * @param pipelineStage
     * 			  The {@link PipelineStage} from which to pass the parameter map.
     **/
	public boolean passParamMapToNextNodes( JobContext jobContext, PipelineStage pipelineStage )
    {
    	// With no grids added, build() returns a single empty ParamMap rather than an empty array.
    	ParamGridBuilder paramGridBuilder = new ParamGridBuilder( );
    	
    	ParamMap[ ] paramGrid = paramGridBuilder.build( );
    	
    	return passParamMapToNextNodes( jobContext, paramGrid );
    }
    
    /**
     * Passes a {@link PipelineStage} to the first {@link NodePipeline} reached by following
     * the first next node through a chain of pipeline stages.
     * 
     * @param jobContext
     * 			  The job context containing information about the job.
     * @param pipelineStage
     * 			  The {@link PipelineStage} which will be added to the {@link NodePipeline}.
     * @return true if a {@link NodePipeline} was found, false otherwise.
     **/
    public boolean passPipelineStageToNextNodes( JobContext jobContext, PipelineStage pipelineStage )
    {
        // Only the first next node is followed at each hop, and other branches are never searched.
        Iterator< Node > iterator = nextNodes.iterator( );
        
        if( !iterator.hasNext( ) )
        {
        	return false;
        }

        Node nextNode = iterator.next( );
        
        while( true )
        {
	    	// The stage is added to the first NodePipeline on the chain, and the walk stops there.
	    	if( nextNode instanceof NodePipeline )
	    	{
	    		NodePipeline pipelineNode = ( NodePipeline )nextNode;
	        	pipelineNode.addPipelineStage( pipelineStage );
	        	
	        	return true;
	    	}
	    	
	    	// Any node that is not a pipeline stage ends the search without a receiver.
	    	if( nextNode instanceof NodePipelineStage == false )
	    	{
	        	return false;
	    	}
	    	
	        iterator = nextNode.nextNodes.iterator( );
	        
	        if( !iterator.hasNext( ) )
	        {
	        	return false;
	        }
	
	        nextNode = iterator.next( );
        }
    }

	/**
	 * Passes parameter maps to the first {@link NodePipeline}, {@link NodeTrainValidationSplit}
	 * or {@link NodeCrossValidator} reached through a chain of pipeline stages.
	 * 
	 * @param jobContext
	 * 			  The job context containing information about the job.
	 * @param paramMaps
	 * 			  The parameter maps which will be passed.
	 **/
	public boolean passParamMapToNextNodes( JobContext jobContext, ParamMap[ ] paramMaps )
    {
        Iterator< Node > iterator = nextNodes.iterator( );
        
        if( !iterator.hasNext( ) )
        {
        	return false;
        }

        Node nextNode = iterator.next( );
        
        while( true )
        {
	    	// The first pipeline, train-validation split or cross validator on the chain takes the
	    	// maps, and the walk stops.
	    	if( nextNode instanceof NodePipeline )
	    	{
	    		NodePipeline pipelineNode = ( NodePipeline )nextNode;
	    		pipelineNode.addParamMaps( paramMaps );
	    		
	        	return true;
	    	}
	    	
	    	if( nextNode instanceof NodeTrainValidationSplit )
	    	{
	    		NodeTrainValidationSplit trainValidationSplit = ( NodeTrainValidationSplit )nextNode;
	    		trainValidationSplit.addParamMaps( paramMaps );
	        	
	        	return true;
	    	}
	    	
	    	if( nextNode instanceof NodeCrossValidator )
	    	{
	    		NodeCrossValidator crossValidator = ( NodeCrossValidator )nextNode;
	    		crossValidator.addParamMaps( paramMaps );
	        	
	        	return true;
	    	}

	    	// A node of any other kind ends the search and returns false.
	    	if( nextNode instanceof NodePipelineStage == false )
	    	{
	        	return false;
	    	}
	    	
	        iterator = nextNode.nextNodes.iterator( );
	        
	        if( !iterator.hasNext( ) )
	        {
	        	return false;
	        }
	
	        nextNode = iterator.next( );
        }
    }
}
