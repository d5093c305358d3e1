/*
 * Computes the Pearson correlation matrix of the chosen numeric columns and publishes it as a
 * table, a heatmap and a correlation record. execute checks that the frame is not empty, turns the
 * columns into an RDD of vectors and correlates them. It then builds the heatmap cells and a frame
 * with one row per column, and that frame goes to the next nodes along with the input frame.
 * getOutputSchema describes the same frame shape.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.output.HeatMapItem;
import fire.output.OutputCorrelation;
import fire.output.OutputHeatmap;
import fire.schemautil.DataFrameUtil;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.mllib.linalg.Matrix;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.stat.Statistics;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;

/**
 * Correlation Node.
 * Correlation Matrix for Continuous Columns
 */
public class NodeCorrelation extends Node  implements Serializable {
	
    private static final long serialVersionUID = 1L;
    public String[] inputCols;
    public String title = "Correlation Matrix";

    public NodeCorrelation() {
	}
    
    public NodeCorrelation(int id, String name,String cols) {
        super(id, name);
        // Column names come as one space-separated string.
        inputCols = cols.trim().split(" "); 
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
    	 
        // Fetching one row is enough to detect an empty frame without counting it.
        List<Row> listOfRows = dataFrame.takeAsList(1);

        if (listOfRows.size() == 0) {
            throw new Exception("Input Data is Empty!.");
        }
        // limit the rows when running locally
        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
            // The frame field itself is cut, so the next nodes also receive only these 20 rows.
            dataFrame = dataFrame.limit(20);
        }
    	JavaRDD<Vector> rdd = DataFrameUtil.createVectorRDD(jobContext.sc(), inputCols, dataFrame);
    	
    	if (inputCols == null || inputCols.length == 0) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
			return;
		}
        String tabId = ""+id;
        // Calculate the correlation matrix using "pearson" method.
        Matrix correlMatrix = Statistics.corr(rdd.rdd(), "pearson");
        jobContext.workflowctx().correlationTable(this, tabId, correlMatrix, inputCols);
        OutputHeatmap outputHeatmap = new OutputHeatmap(id, "Correlation Matrix");
        outputHeatmap.title = "Correlation Matrix";
        // The default title is replaced only by a non-empty title field.
        if (title!=null && title.length()>0) {
        	outputHeatmap.title = title;
        }
        outputHeatmap.labels = this.inputCols;
        outputHeatmap.categories = this.inputCols.length;
        outputHeatmap.tabId = tabId;

        // A text column of names followed by one double column per input column, the same layout
        // getOutputSchema reports.
        List<StructField> fields = new ArrayList<>();
        fields.add(DataTypes.createStructField("columnNames", DataTypes.StringType, true));
       
        for (int i = 0; i < inputCols.length; i++) {
	        fields.add(DataTypes.createStructField(inputCols[i], DataTypes.DoubleType, true));
        }
        List<Row> rows = new ArrayList<>();
        
        ArrayList<HeatMapItem> heatMapItems = new ArrayList<>();
       
        // Matrix row and column i both stand for inputCols[i]; with columns a and b this yields
        // rows [a, 1.0, r] and [b, r, 1.0] and four heatmap cells.
        for (int i = 0; i < correlMatrix.numRows(); i++) {
        	List row = new ArrayList();
        	row.add(inputCols[i]);
	        for (int j = 0; j < correlMatrix.numCols(); j++) {
	        	// Correlation values are from -1 to 1
	        	double correlValue = correlMatrix.apply(i, j);
	    		HeatMapItem item = new HeatMapItem(inputCols[i], inputCols[j], correlValue);
	    		heatMapItems.add(item);  
	    		row.add(correlValue);
	        }
	        rows.add(RowFactory.create(row.toArray()));
	
        }
        outputHeatmap.values = heatMapItems;
        jobContext.workflowctx().outHeatmap(this, outputHeatmap);
        
        Dataset<Row> outputDataframe = jobContext.session().createDataFrame(rows, DataTypes.createStructType(fields));
        
        // convert output to output correlation
        OutputCorrelation outputCorrelation = new OutputCorrelation();
        outputCorrelation.dataQualityUuid = jobContext.getOrCreateDataQualityUuid();
        outputCorrelation.correlation = outputHeatmap.toJSON();
        jobContext.workflowctx().outCorrelation(this, outputCorrelation);
        
     
        
        // The correlation frame travels next to the input frame, and the next nodes then run on
        // the input frame.
        passDataFrameToNextNodes(jobContext, dataFrame, outputDataframe);
        executeNextNodes(jobContext, dataFrame);
    }
    
    /**
     * Writes the matrix as comma-separated text: a header of labels led by a comma, then one line
     * per row starting with its label, with values to two decimals, e.g. a, 1.00, 0.35.
     */
    private String getCorrelationStr(Matrix correlMatrix, String[] labels){
    	String correlation = "";
    	for (int j = 0; j < labels.length; j++) {
        	correlation = correlation + ", "+ labels[j];
        }   		
        correlation = correlation + " \n";
        
	    for (int i = 0; i < correlMatrix.numRows(); i++) {
	    	correlation = correlation +  labels[i];
	        for (int j = 0; j < correlMatrix.numCols(); j++) {
	        	// Correlation values are from -1 to 1
	        	correlation = correlation + ", " + String.format("%.2f", correlMatrix.apply(i, j));
	        }
	    	correlation = correlation + " \n";
	    }
	    
	    return correlation;
    }
    
    @Override
    public FireSchema getOutputSchema( Workflow workflow, final FireSchema inputSchema) {
        
    	FireSchema newSchema = new FireSchema();
        newSchema.addColumn("columnNames", FireSchema.Type.STRING, FireSchema.MLType.TEXT);
        // Needs inputCols set, and the order here must match the columns execute creates.
        for (int i = 0; i < inputCols.length; i++) {
			newSchema.addColumn(inputCols[i], FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC);
		}

        return newSchema;
    }
}
