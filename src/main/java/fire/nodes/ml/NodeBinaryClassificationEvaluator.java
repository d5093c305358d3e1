/*
 * Scores binary classification predictions with Spark's BinaryClassificationEvaluator, and also
 * accepts "gini" as a metric name, derived from the area under the ROC curve. When a next node
 * takes the evaluator, execute only passes the frame on. Otherwise it computes the chosen metric,
 * accuracy and a confusion matrix from the input frame, sends them to the workflow output and runs
 * the next nodes. evaluate, confusionMatrix and getTestMetrics build the parts of the model
 * evaluation record.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.output.OutputModelEvaluation;
import fire.output.OutputModelSummary;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.spark.ml.evaluation.BinaryClassificationEvaluator;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Binary Classification Evaluator Node
 */
public class NodeBinaryClassificationEvaluator extends NodeEvaluator implements Serializable {
    private static final long serialVersionUID = 1L;
    public String labelCol;
    public String rawPredictionCol;
    public String metricName;
    /**
     * Column compared with labelCol for accuracy and the confusion matrix.
     */
    public String predictionCol = "prediction";
    
	public NodeBinaryClassificationEvaluator() {}
	  
    public NodeBinaryClassificationEvaluator(int id, String name) {
        super(id, name);
    }
    
    public NodeBinaryClassificationEvaluator(int id, String name, String metricName ) {
        super(id, name);
        this.metricName = metricName;
    }

    public NodeBinaryClassificationEvaluator(int id, String name, String labelCol,String metricName ) {
        super(id, name);
        this.metricName = metricName;
        this.labelCol = labelCol;
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
    	BinaryClassificationEvaluator evaluator = new BinaryClassificationEvaluator();
    	if(metricName!=null && metricName.trim().length()>0 ){
    		// Spark has no gini metric, so the evaluator is set to areaUnderROC and the Gini value
    		// is derived later.
    		if (metricName.equals("gini")){
    			evaluator.setMetricName("areaUnderROC");
    		}else{
    			evaluator.setMetricName(metricName);
    		}
    	}else{
    		metricName = evaluator.getMetricName();
    	}
    	if(labelCol!=null && labelCol.trim().length()>0){
    		evaluator.setLabelCol(labelCol);
    	}
    	if(rawPredictionCol!=null && rawPredictionCol.trim().length()>0){
    		evaluator.setRawPredictionCol(rawPredictionCol);
    	}
        // A true result means some next node took the evaluator, so no metrics are computed here.
        boolean passedEvaluator = passEvaluatorToNextNodes(jobContext, evaluator);

        if(passedEvaluator){    
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        }
        else{
        	// With no frame there is nothing to score, so only the next nodes run.
        	if(dataFrame == null){
        		executeNextNodes(jobContext, dataFrame);
        	}else{
	        	// metricName is set by now: the evaluator's default when none was given.
	        	if( metricName.equals("areaUnderROC")){
	                double auroc = evaluator.evaluate(dataFrame);
	            	jobContext.workflowctx().out(this, metricName +"is :"+auroc);
	            }
	            if( metricName.equals("areaUnderPR")){
	                double aupr = evaluator.evaluate(dataFrame);
	            	jobContext.workflowctx().out(this, metricName +"is :"+aupr);
	            }
	            if ( metricName.equals("gini")){
	            	// For example, an AUROC of 0.8 gives a Gini of 2*0.8-1 = 0.6.
	            	double auroc = evaluator.evaluate(dataFrame);
	            	//calculate gini and display
	            	double gini = 2*auroc-1;
	            	jobContext.workflowctx().out(this, metricName +"is :"+gini);
	            }
	            
	            final Dataset<Row> prediction = dataFrame.select(labelCol, predictionCol);
	            // Calculate accuracy
	            double accuracy = ((double)prediction.filter(prediction.col(labelCol).equalTo(prediction.col(predictionCol))).count())/((double)prediction.count());
	            jobContext.workflowctx().out(this, "Accuracy is " + accuracy );
	        
	            // One row per label and prediction pair with its count, in that column order, as
	            // confusionMatrix expects.
	            Row rows[] = (Row[])dataFrame.groupBy(labelCol, predictionCol).count().collect();
                jobContext.workflowctx().confusionMatrix(this, rows);

                // convert output to output model evaluation
                OutputModelEvaluation outputModelEvaluation = new OutputModelEvaluation();

                if (mlmodel != null) {
                    outputModelEvaluation.model_uuid = mlmodel.uuid;
                } else {
                    outputModelEvaluation.model_uuid = UUID.randomUUID().toString();
                }
                // Both areas are computed anew with fresh evaluators whatever metric was chosen,
                // so each costs another pass over the frame.
                double areaUnderROC = evaluate("areaUnderROC");   
                double areaUnderPR = evaluate("areaUnderPR");
                // update test metrics
                String confusion_matrix = confusionMatrix(rows);
                outputModelEvaluation.test_metrics = getTestMetrics(accuracy, areaUnderROC, areaUnderPR, confusion_matrix);
                outputModelEvaluation.metrics = String.valueOf(accuracy);
                outputModelEvaluation.metrics_type = "Accuracy";
                jobContext.workflowctx().outModelEvaluation(this, outputModelEvaluation);

	        	executeNextNodes(jobContext, dataFrame);
        	}	
        }
    }
    /**
     * Builds an evaluator with the same column settings as execute for the given metric name and
     * scores the input frame; "gini" returns the area under ROC itself, and a blank name keeps the
     * default metric.
     */
    public double evaluate( String name){
    	BinaryClassificationEvaluator evaluator = new BinaryClassificationEvaluator();
    	if(name!=null && name.trim().length()>0 ){
    		if (name.equals("gini")){
    			evaluator.setMetricName("areaUnderROC");
    		}else{
    			evaluator.setMetricName(name);
    		}
    	}
    	if(labelCol!=null && labelCol.trim().length()>0){
    		evaluator.setLabelCol(labelCol);
    	}
    	if(rawPredictionCol!=null && rawPredictionCol.trim().length()>0){
    		evaluator.setRawPredictionCol(rawPredictionCol);
    	}
    	return evaluator.evaluate(dataFrame);
    }

    /**
     * Renders a header line, then one space-separated line per row; each row needs three non-null
     * fields: label, prediction and count.
     */
    public String confusionMatrix(Row [] rows ) {
      
        String value = "Target_Label Predicted_Label Count \n";
        for (Row row : rows){
            value = value + row.get(0).toString() + " "
                          + row.get(1).toString() + " "
                          + row.get(2).toString() +"\n";
        }
        return value;
    }
    /**
     * Packs the four results as label and value pairs, in fixed order, into an array-type summary
     * and returns its JSON.
     */
    public String getTestMetrics(double accuracy, double areaUnderROC, double areaUnderPR, String confusion_matrix){
      
        OutputModelSummary outputModelSummary = new OutputModelSummary();
        outputModelSummary.contentType = "array";

        ArrayList<StringString> content = new ArrayList<>();
        content.add(new StringString("Accuracy", String.valueOf(accuracy)));
        content.add(new StringString("Area Under ROC", String.valueOf(areaUnderROC)));
        content.add(new StringString("Area Under PR", String.valueOf(areaUnderPR)));
        content.add(new StringString("Confusion Matrix", confusion_matrix));
        outputModelSummary.contentArray = content;
        return outputModelSummary.toJSON();


    }
    
    
}
