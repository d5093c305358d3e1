package fire.nodes.ml;

import fire.context.JobContext;
import fire.nodes.etl.NodeETL;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.collection.mutable.HashSet;

/**
 * User can specify column name and respective constant value to be filled in place of missing/null values.
 */
public class NodeReplaceMissingValueWithConstant extends NodeETL implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String[] constants;
	public String[] colNames;

	/**
	 * Empty constructor for serialization/deserialization of the class
	 */
	public NodeReplaceMissingValueWithConstant(){
		super();
	}

	/**
	 * This constructor gets the nodeid and nodename and passes it to its super constructor.
	 * @param nodeid : nodeId in the workflow
	 * @param nm : name of the node in the workflow
	 */
	public NodeReplaceMissingValueWithConstant(int nodeid, String nm){
		super(nodeid, nm);
	}

	/**
	 * This method applies the transformations to the dataset
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {

		// Column names must be unique; a repeated name would otherwise let the later constant
		// silently override the earlier one in the fill map.
		HashSet<String> hashSet = new HashSet<String>();
		for(String colName : colNames) {
			  if(!hashSet.add(colName)) {
			    throw new IllegalArgumentException("selected "+colName+" column, has more than one entry.");
			  }
			}

		Dataset<Row> outdf = null;
		// Constants pair with columns by position, so the arrays must have equal length.
		if(constants.length==colNames.length){
			Map<String, Object> fillValues = new HashMap<String, Object>();
			for(int i=0;i<constants.length;i++) {
				// Null or empty constants leave that column's missing values untouched.
				if(constants[i]==null || constants[i].length()<=0)
					continue;
				else {
					fillValues.put(colNames[i], constants[i]);
				}
			}
			outdf = dataFrame.na().fill(fillValues);
		}else{
			throw new IllegalArgumentException(constants.length+" constants for "+colNames.length+" columns.");
		}
		passDataFrameToNextNodesAndExecute(jobContext, outdf);
	}
}
