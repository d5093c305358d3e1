package fire.nodes.ml;

import fire.context.JobContext;
import fire.output.OutputModelEvaluation;
import fire.output.OutputModelSummary;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.spark.ml.evaluation.RegressionEvaluator;

/**
 * A Node to evaluate results of regression outcome.
 * 
 * 
 */
public class NodeRegressionEvaluator extends NodeEvaluator implements Serializable {
 
	private static final long serialVersionUID = 1L;
	
	/**
	 * labelCol to use for evaluation.
	 */
	public String labelCol;
	
	
	/**
	 * predictionCol to use for evaluation.
	 */
	public String predictionCol;
	
	
	/** 
	 * metric to be used for determine regression's accuracy 
	 * rmse -> root mean squared error
	 * mse -> mean squared error
	 * r2 -> r^2 metric
	 * mae -> mean absolute error
	 * default : rmse
	 * 
	 * */
	public String metricName;
	
	/** 
	 * Constructor.
	 */
	public NodeRegressionEvaluator() {
	}
	
	/**
	 * Constructor.
	 * @param name Name of node.
	 */
	public NodeRegressionEvaluator(int id, String name) {
		super(id, name);
	}

	/**
	 * Constructor.
	 * @param id
	 * @param name Name of node.
	 * @param labelCol
	 * @param metricName
	 */
	public NodeRegressionEvaluator(int id, String name, String labelCol, String metricName) {
		super(id, name);
		this.metricName = metricName;
		this.labelCol = labelCol;
	}
	
	/**
	 * Constructor.
	 * @param id
	 * @param name Name of node
	 * @param labelCol
	 * @param predictionCol
	 * @param metricName
	 */
	public NodeRegressionEvaluator(int id, String name, String labelCol, String predictionCol, String metricName) {
		super(id, name);
		this.metricName = metricName;
		this.labelCol = labelCol;
		this.predictionCol = predictionCol;
	}
	
	
	/*
	 * Execute the process.
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {
		// Blank label or prediction column names keep the evaluator defaults. metricName is not
		// trimmed, so only null or empty keeps the default metric.
		RegressionEvaluator evaluator = new RegressionEvaluator();
		if (this.labelCol != null && this.labelCol.trim().length() > 0) {
			evaluator.setLabelCol(this.labelCol);
		}
		if (this.predictionCol != null && this.predictionCol.trim().length() > 0) {
			evaluator.setPredictionCol(this.predictionCol);
		}
		if (this.metricName != null && this.metricName.length() > 0) {
			
			evaluator.setMetricName(this.metricName);
		} 


		// If a downstream node takes the evaluator, no evaluation happens here. The data frame is
		// only forwarded.
		boolean passedEvaluator = this.passEvaluatorToNextNodes(jobContext, evaluator);
		if (passedEvaluator) {
			this.passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		} else {
			double evalValue = evaluator.evaluate(dataFrame);
			jobContext.workflowctx().out(this, metricName + " is :" + evalValue);
			
			OutputModelEvaluation outputModelEvaluation=new OutputModelEvaluation();
			// Without an upstream model, a fresh random uuid still gives the evaluation an id.
			if(mlmodel !=null) {
				outputModelEvaluation.model_uuid=mlmodel.uuid;
			}else {
				outputModelEvaluation.model_uuid=UUID.randomUUID().toString();
			}
			
			// Each call builds its own evaluator and makes another pass over dataFrame. These
			// three metrics are always computed, regardless of metricName, and the reported
			// headline metric is always RMSE.
			double rmse = evaluate("rmse");
			double mse = evaluate("mse");
			double mae = evaluate("mae");
			
			outputModelEvaluation.test_metrics = getTestMetrics(rmse, mse, mae);
			outputModelEvaluation.metrics = String.valueOf(rmse);
			outputModelEvaluation.metrics_type = "RMSE";
			jobContext.workflowctx().outModelEvaluation(this, outputModelEvaluation);
			System.out.println("==>"+outputModelEvaluation.toJSON());
			this.passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
	}

	/**
	 * Uses the same columns as execute but the given metric. A null or empty name keeps the
	 * evaluator's default metric.
	 */
	public double evaluate(String name) {
		
		RegressionEvaluator evaluator = new RegressionEvaluator();
		if (this.labelCol != null && this.labelCol.trim().length() > 0) {
			evaluator.setLabelCol(this.labelCol);
		}
		if (this.predictionCol != null && this.predictionCol.trim().length() > 0) {
			evaluator.setPredictionCol(this.predictionCol);
		}
		if (name != null && name.length() > 0) {
			evaluator.setMetricName(name);
		}

		return evaluator.evaluate(dataFrame);
	}
	
	/**
	 * Entries are always listed in the order RMSE, MSE, MAE.
	 */
	public String getTestMetrics(double rmse, double mse, double mae) {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();
		content.add(new StringString("RMSE",String.valueOf(rmse)));
		content.add(new StringString("MSE",String.valueOf(mse)));
		content.add(new StringString("MAE",String.valueOf(mae)));
		outputModelSummary.contentArray = content;
		return outputModelSummary.toJSON();
	
	}

}
