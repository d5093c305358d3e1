/*
 * Clusters the input frame's feature vectors with Spark's bisecting k-means. execute configures an
 * estimator from the fields. If a next node accepts it as a pipeline stage, an estimator or a
 * param-map source, the node only passes the frame on. Otherwise it fits the model, displays the
 * cluster hierarchy and hands the model and frame onward.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.schemautil.SchemaUtil;

import java.io.Serializable;

import org.apache.spark.ml.clustering.BisectingKMeans;
import org.apache.spark.ml.clustering.BisectingKMeansModel;

/**
 * Bisecting K means clustering Node
 * Hierarchical clustering algorithm using divisive method
 */

public class NodeBisectingKMeans extends NodeEstimator implements Serializable {
    private static final long serialVersionUID = 1L;
    public String featuresCol;
    public int k;
    public int maxIter;
    public String predictionCol;
    public Long seed;
	public double minDivisibleClusterSize;
	public String initMode;
	public String initSteps;
   
  
	public NodeBisectingKMeans() {}
	
    public NodeBisectingKMeans(int id, String name) {
        super(id, name);
       
    }
    @Override
    public void execute(JobContext jobContext) throws Exception {
    	
    	 BisectingKMeans bkm = new BisectingKMeans();
         bkm.setFeaturesCol(featuresCol);
         if(predictionCol!=null && predictionCol.trim().length()>0){
         	bkm.setPredictionCol(predictionCol);
         }
    	

         // Field values equal to Spark's defaults (20 iterations, k of 4, minimum size 1.0) skip
         // the setter; the constructor leaves zeros, which do differ.
         if(maxIter!=20) bkm.setMaxIter(maxIter);
         if(k!=4) bkm.setK(k);
         if(minDivisibleClusterSize!=1.0) bkm.setMinDivisibleClusterSize(minDivisibleClusterSize);
         // A null or 0 seed leaves the estimator's own default.
         if(seed!=null && seed!=0)bkm.setSeed(seed);
        		
		// All three offers run as separate statements, so each kind of next node gets the
		// estimator even when an earlier offer succeeded.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, bkm);
        boolean passedEstimator = passEstimatorToNextNodes(jobContext, bkm);
        boolean passedParamMap = passParamMapToNextNodes(jobContext, bkm);
        
        if (passedToPipeline || passedEstimator || passedParamMap ) {
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        }else{
        	// Reached only when no next node took the estimator; the fitted model goes to the
        	// output view, then to the next nodes, before the frame does.
        	BisectingKMeansModel kmodel = bkm.fit(dataFrame);
        	// display the fitted hierarchical model
 		    String colNames[] = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol);
 	        jobContext.workflowctx().outKMeansHierarchicalModel(this, colNames, kmodel);
 	        
            passSparkMLModelToNextNodes(jobContext, kmodel);   
        	passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        }
    }

}
