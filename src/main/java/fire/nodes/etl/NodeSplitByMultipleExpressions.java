/*
 * Applies up to five SQL conditions to the incoming dataset, each on the full input, and passes
 * the five results in condition order to the next nodes. The filters do not exclude one another,
 * so a row can land in several outputs or in none.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.Node;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeSplitByMultipleExpressions extends Node {

    private static final long serialVersionUID = 1L;

  	public String  conditionExpr1 = "";
  	
  	public String  conditionExpr2 = "";

  	public String  conditionExpr3 = "";
  	
  	public String  conditionExpr4 = "";

  	public String  conditionExpr5 = "";
  	
  	private static final Logger logger = LoggerFactory.getLogger(NodeSplitByMultipleExpressions.class);
  	
  	public NodeSplitByMultipleExpressions() {
  		
    }

    public NodeSplitByMultipleExpressions(int id, String name) {
        super(id,name);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        Dataset<Row> df1 = null;
        
        // An output without an expression stays null
        if (conditionExpr1 != null && conditionExpr1.trim().length() > 0) {        	
        	// An invalid expression fails here when Spark analyses it, before anything is passed
        	// on.
        	df1 = dataFrame.filter(conditionExpr1);
        }
        
        Dataset<Row> df2 = null;
        
        if (conditionExpr2 != null && conditionExpr2.trim().length() > 0) {        	
        	df2 = dataFrame.filter(conditionExpr2);
        }
        
        Dataset<Row> df3 = null;
        
        if (conditionExpr3 != null && conditionExpr3.trim().length() > 0) {        	
        	df3 = dataFrame.filter(conditionExpr3);
        }
        
        Dataset<Row> df4 = null;
        
        if (conditionExpr4 != null && conditionExpr4.trim().length() > 0) {        	
        	df4 = dataFrame.filter(conditionExpr4);
        }
        
        Dataset<Row> df5 = null;
        
        if (conditionExpr5 != null && conditionExpr5.trim().length() > 0) {        	
        	df5 = dataFrame.filter(conditionExpr5);
        }
        
        // Null entries for blank expressions keep their position, so the third result stays third
        // even when the second expression is empty.
        passDataFrameToNextNodes(jobContext, df1, df2, df3, df4, df5);
        executeNextNodes(jobContext, dataFrame);
    }
}
