package fire.nodes.ml;

import fire.context.JobContext;

import java.util.ArrayList;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.evaluation.Evaluator;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.ml.tuning.TrainValidationSplit;
import org.apache.spark.ml.tuning.TrainValidationSplitModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This node takes advantage of {@link TrainValidationSplit} a parameters tuning technique class of MLlib.
 * It evaluates each combination of parameters defined in paramMaps and gives the best model
 */
public class NodeTrainValidationSplit extends NodePredictor {
	private static final Logger logger = LoggerFactory.getLogger(NodeTrainValidationSplit.class);
	private static final long serialVersionUID = 1L;
	public double trainRatio = 0.8;
	/**
	 * Estimator, evaluator and paramMaps are transient, so they are lost on serialization and must
	 * be set before execute runs.
	 */
	public transient Estimator estimator;
	public transient Evaluator evaluator;
	public transient ArrayList<ParamMap> paramMaps = new ArrayList<ParamMap>();
	
	public NodeTrainValidationSplit(){
		super();
	}
	public NodeTrainValidationSplit(int nodeid,String nm){
		super(nodeid, nm);
	}
	/**
	 * Adds all the given paramMaps to the list of paramMaps
	 * @param arr
	 */
	public void addParamMaps(ParamMap[] arr){
		if(arr==null || arr.length==0)return;
		for(int i=0;i<arr.length;i++)paramMaps.add(arr[i]);
	}
	/**
	 * Execute method gets the best model and passes the result on to the next existing node.
	 * @param jobContext
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {
		// With no param maps added, the grid is one empty map: the estimator as it is.
		ParamMap[] paramGrid=new ParamMap[paramMaps.size()];
		paramGrid=paramMaps.toArray(paramGrid);
		if(paramGrid.length==0)paramGrid=new ParamGridBuilder().build();
		TrainValidationSplit tvs = new TrainValidationSplit()
				.setEstimator(estimator)
				.setEvaluator(evaluator)
				.setEstimatorParamMaps(paramGrid)
				// by default 80% of the data will be used for training and the remaining 20% for validation.
				.setTrainRatio(trainRatio);
		// The model is fitted only when there is input; the next nodes run in either case.
		if(dataFrame!=null){
			TrainValidationSplitModel tvsModel = tvs.fit(dataFrame);
			String tvsModelStr = tvsModel.toString();
			//print the model to results
			logger.info(tvsModelStr);
			// The best model, refitted on the whole input, goes to the next nodes along with the
			// unchanged input frame.
			passSparkMLModelToNextNodes(jobContext, tvsModel);
			passDataFrameToNextNodes(jobContext,dataFrame);
		}
		executeNextNodes(jobContext, dataFrame);
		
	}
}
