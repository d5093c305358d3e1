/*
 * Fits a Spark ALS recommendation model on the node's input frame, using the public fields as its
 * settings. execute copies the three column names and any changed settings onto a new ALS
 * estimator and fits it. It hands the fitted model to the next nodes, then passes the same frame
 * on to them.
 */
package fire.nodes.ml;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.ml.recommendation.ALS;
import org.apache.spark.ml.recommendation.ALSModel;

/**
 * ALS Node
 */
public class NodeALS extends NodePredictor  implements Serializable {
    private static final long serialVersionUID = 1L;

    public String userCol;
    public String itemCol;
    public String ratingCol;
    public int maxIter = 10;
    public double regParam = 0.1;
    public double alpha = 1.0;
    public int checkpointInterval = 10;
    public int rank = 10;
    public Long seed;
    public boolean nonnegative;
    public int numItemBlocks = 10;
    public int numUserBlocks = 10;
    public boolean implicitPrefs = false;

	public NodeALS() {}
	
    public NodeALS(int id, String name) {
        super(id, name);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
    	
        ALS als = new ALS();
        als.setUserCol(userCol);
        als.setItemCol(itemCol);
        als.setRatingCol(ratingCol);
        if(predictionCol!=null && predictionCol.trim().length()>0)als.setPredictionCol(predictionCol);
        // A setter runs only when the field differs from its initial value, which equals the ALS
        // default, so untouched fields keep Spark's defaults; the two flags are set only when
        // true.
        if(rank!=10)als.setRank(rank);
        if(maxIter!=10)als.setMaxIter(maxIter);
        if(regParam!=0.1)als.setRegParam(regParam);
        if(alpha!=1.0)als.setAlpha(alpha);
        if(implicitPrefs)als.setImplicitPrefs(implicitPrefs);
        if(numItemBlocks!=10)als.setNumItemBlocks(numItemBlocks);
        if(numUserBlocks!=10)als.setNumUserBlocks(numUserBlocks);
        if(checkpointInterval!=10)als.setCheckpointInterval(checkpointInterval);
        if(nonnegative)als.setNonnegative(nonnegative);
        // A null or 0 seed leaves ALS with its own default seed.
        if(seed!=null && seed!=0)als.setSeed(seed);
        ALSModel alsModel = als.fit(dataFrame);
        
        passSparkMLModelToNextNodes(jobContext, alsModel);       
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }
}
