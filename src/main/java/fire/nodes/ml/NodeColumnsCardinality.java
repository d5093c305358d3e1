/*
 * Reports, for each chosen column, how many distinct values it holds and how often its values
 * occur, as text and bar charts. execute first charts the distinct counts per column. It then
 * groups each column by its value cast to a string and charts value counts up to the display
 * limit. Finally it passes the input frame on unchanged.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.output.OutputDataSummary;
import fire.util.MaxValuesToDisplay;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;

/**
 * Columns Cardinality Node.
 * Display Unique Values and frequency of each Input Columns
 */
public class NodeColumnsCardinality extends Node  implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Text limit that MaxValuesToDisplay parses into the number of values charted per column.
     */
    public String maxValuesToDisplay;
    
	public String[]	inputCols;
	
	public NodeColumnsCardinality() {
	}
	 
	public NodeColumnsCardinality(int id, String name) {
		super(id, name);
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
	
		// With no columns the node adds no output and only passes the frame on.
		if (inputCols == null || inputCols.length == 0) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
			return;
		}
		
		// Insertion order keeps the chart bars in the order of inputCols.
		Map<String, Object> distValues = new LinkedHashMap<>();
		String summaryStr  = "Columns Unique Value Count. \n \n \n";
		summaryStr = summaryStr + "ColumnName, UniqueValueCount \n";
		for (String inputCol : inputCols ) {
			// Each column costs a separate distinct count job over the frame.
			long count = dataFrame.select(inputCol).distinct().count();
        	summaryStr = summaryStr + inputCol+", "+count+" \n";
			distValues.put(inputCol, count);
		}
		summaryStr = summaryStr + "\n \n \n";
        OutputDataSummary outputDataSummary = new OutputDataSummary();
        outputDataSummary.dataQualityUuid = jobContext.getOrCreateDataQualityUuid();
        
		// All charts share one tab keyed by the node id.
		String tabId = ""+id;
        String name = "Column Frequency Count";
        String titleUni = "Columns Unique Count";
        jobContext.workflowctx().barChartCal(this, tabId, "Columns Name", distValues, name, titleUni);

    	summaryStr = summaryStr + "Columns Frequency Count. \n";
    	
        int numRowsToDisplay = MaxValuesToDisplay.getMaxValuesToDisplay(maxValuesToDisplay);
        
        for (String inputCol : inputCols) {
        	summaryStr = summaryStr + inputCol+", FrequencyCount. \n";
        	   	
            Map<String, Object> summary = new LinkedHashMap<>();
            // The string cast lets any column type group into text keys; limit keeps that many
            // groups in no set order, not the most frequent ones.
            final Row[] rows =  (Row[])dataFrame.groupBy(new Column[]{dataFrame.col(inputCol).cast(DataTypes.StringType)}).count().limit(numRowsToDisplay).collect();
            for (Row r : rows) {
            	summary.put(r.getString(0), r.getLong(1));
            	summaryStr = summaryStr + r.getString(0) +", "+r.getLong(1)+ " \n";
            	
            }

            String title = inputCol;
            jobContext.workflowctx().barChartCal(this, tabId, "Values", summary, name, title);

        }

        outputDataSummary.summary = summaryStr;
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}
}
