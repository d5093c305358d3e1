/*
 * Tunes an estimator by k-fold cross-validation over the collected parameter maps, scored with the
 * given evaluator. addParamMaps gathers non-empty maps before execute runs. execute fits a
 * CrossValidator on the input frame, logs the resulting model and hands the model and frame to the
 * next nodes.
 */
package fire.nodes.ml;

import fire.context.JobContext;

import java.util.ArrayList;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.evaluation.Evaluator;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.CrossValidator;
import org.apache.spark.ml.tuning.CrossValidatorModel;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cross Validator Node
 */
public class NodeCrossValidator extends NodePredictor {
	private static final Logger logger = LoggerFactory.getLogger(NodeCrossValidator.class);
	private static final long serialVersionUID = 1L;
	public int numFolds = 3;
	/**
	 * These are transient, so Java serialization leaves them out; after deserializing, paramMaps
	 * is null.
	 */
	public transient Estimator estimator;
	public transient Evaluator evaluator;
	public transient ArrayList <ParamMap> paramMaps = new ArrayList<ParamMap>();

	public NodeCrossValidator() {
	}

	public NodeCrossValidator(int id, String name) {
		super(id, name);
	}

	/**
	 * Add Param Map
	 * @param arr - ParamMap
	 */
	public void addParamMaps(ParamMap [] arr){    	    	
		// Null or empty arrays add nothing, and empty maps are skipped.
		if (arr==null||arr.length==0) return;
		for ( int i = 0 ; i< arr.length; i++){
		  if (arr[i].size()!=0){
			  paramMaps.add(arr[i]);
		  }	
		}
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		// An empty list gives a grid of one empty map: the estimator as it is.
		ParamMap[] paramGrid = new ParamMap[paramMaps.size()];
		paramGrid= paramMaps.toArray(paramGrid);	
		if (paramGrid.length == 0) paramGrid = new ParamGridBuilder().build();

		CrossValidator cv = new CrossValidator()
				.setEstimator(estimator)
				.setEvaluator(evaluator)
				.setEstimatorParamMaps(paramGrid)
				// numFolds defaults to 3
				.setNumFolds(numFolds);

		// With no frame nothing is fitted, but the next nodes still run.
		if(dataFrame!=null){		
			// Fits every parameter map on each of the numFolds splits, keeps the map the evaluator
			// scores best, then refits it on the whole frame.
			CrossValidatorModel cvModel = cv.fit(dataFrame);
			String cvModelStr = cvModel.toString();
			logger.info(cvModelStr);
            
	        passSparkMLModelToNextNodes(jobContext, cvModel);	
			passDataFrameToNextNodes(jobContext, dataFrame);	
		}

		executeNextNodes(jobContext, dataFrame);
	}
}
