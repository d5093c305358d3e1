/*
 * Publishes up to n rows of the node's DataFrame through the workflow context as an OutputTable of
 * strings, then forwards the DataFrame unchanged to the next nodes. execute decides whether the
 * table is published. The static outputDataFrameToJobContext builds the table and accepts any
 * Node, whose id and name label the table.
 */
package fire.nodes.util;

import fire.context.JobContext;
import fire.output.OutputTable;
import fire.workflowengine.Node;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodePrintFirstNRows extends Node implements Serializable
{
    private static final Logger logger = LoggerFactory.getLogger(NodePrintFirstNRows.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Row limit, 5 by default; outputDataFrameToJobContext caps it at 10000.
	 */
	public int n = 5;
	public String title;

	public NodePrintFirstNRows()
	{
	}
	
    public NodePrintFirstNRows(int id, String nodeName, int n)
    {
        super (id, nodeName);
        this.n = n;
    }

    public NodePrintFirstNRows(int id, String nodeName, int n, String title)
    {
        super (id, nodeName);
        this.n = n;
        this.title=title;
    }

    public void execute (JobContext jobContext) throws Exception
    {
    	logger.info("Executing Node NodePrintFirstNRows");
    	
    	if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS && jobContext.executeTillNodeId >= 0)
    	{
    		//only output the table
    		//when JobContext runningOn!=JobContext.RUNNING_LOCALLY_SYNCHRONOUS
    		//OR when jobContext.executeTillNodeId<0.
    	}
    	else 
    	{
    		outputDataFrameToJobContext(jobContext, dataFrame, this, n, title);
    	}

        // This runs whether or not the table was published.
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }
    
	public static void outputDataFrameToJobContext(JobContext jobContext, Dataset<Row> df, Node node, int n, String title)
	{
		// A null DataFrame, or one with no rows, emits no table at all.
		if (df == null)
		{
			return;
		}

        if (n >10000 )
        {
            n = 10000;
        }
        
		// take collects these rows to the driver, which the 10000 cap above bounds.
		Row[] rows = (Row[]) df.take(n);
		if (rows == null || rows.length == 0)
		{
			return;
		}
		
		int numRows = rows.length;
		// The column count comes from the first row and must match the schema fields that fill the
		// two header rows.
		int numCols = rows[0].length();

		String [][] values = new String[numRows+2][numCols];//first row column names, 2nd row column type, 3rd row on data

		StructType structType = df.schema();
		StructField [] fields = structType.fields();
        for (int i = 0; i < fields.length; i++) 
        {
        	values[0][i] = fields[i].name();
        	values[1][i] = fields[i].dataType().toString();
        }

        for (int i = 0; i < numRows; i++) 
        {
            Row row = rows[i];

            for (int j = 0; j < numCols; j++)
            {
                // Nulls become empty strings and doubles are rounded to three decimals: 2.34567
                // times 1000 is 2345.67, Math.round gives 2346, and dividing gives 2.346.
                if(row.get(j)==null)
                {
                    values[i+2][j] = "";
                }   
                else if("DoubleType".equals(values[1][j]))
                {
                    values[i+2][j] = String.valueOf((double)Math.round(row.getDouble(j) * 1000) / 1000);
                }
                else
                {
                    values[i+2][j] = row.get(j).toString();
                }
            }
        }

		OutputTable outputTable = new OutputTable();
		outputTable.id = node.id;
		outputTable.name = node.name;
        // title stays null when the three-argument constructor was used.
        outputTable.title=title;
		outputTable.cellValues = values;
		outputTable.resultType = 3;
		
		jobContext.workflowctx().outTable(node, outputTable);
	}
}
