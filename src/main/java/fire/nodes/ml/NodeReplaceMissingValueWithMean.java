package fire.nodes.ml;

import fire.context.JobContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

/**
 * User can specify input column name, and its mean value will be filled in place of missing/null values.
 */
public class NodeReplaceMissingValueWithMean extends NodeTransformer implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String[] inputCols;	//input column for which we calculate mean

	/**
	 * Empty constructor for serialization/deserialization of the class
	 */
	public NodeReplaceMissingValueWithMean(){
		super();
	}

	/**
	 * This constructor gets the nodeid, nodename and the columns whose missing values are filled
	 * and passes the first two to its super constructor 
	 * @param nodeid : nodeId in the workflow
	 * @param nm : name of the node in the workflow
	 * @param inpCols : space separated list of columns to be filled with their mean
	 */
	public NodeReplaceMissingValueWithMean(int nodeid, String nm, String inpCols){
		super(nodeid, nm);
		inputCols = inpCols.trim().split(" ");
	}

	/**
	 * This method applies the transformations to the dataset
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		for(String colName : inputCols) {
			// Nulls are filtered before averaging, so the mean covers only present values; an
			// all-null column yields a null average.
			Dataset<Row> meanDf = dataFrame.select(functions.col(colName)).filter(functions.col(colName).isNotNull()).select(functions.avg(colName));
			// The aggregate always returns exactly one row, so meanRows[0] exists even for an empty
			// dataset.
			Row[] meanRows = (Row[]) meanDf.take(1);
			Object mean = meanRows[0].get(0);
			map.put(colName, mean);		//finding mean and storing
		}
		// Columns whose mean is null are not filled.
		Dataset<Row> outdf = dataFrame.na().fill(map);
		passDataFrameToNextNodesAndExecute(jobContext, outdf);
	}
}
