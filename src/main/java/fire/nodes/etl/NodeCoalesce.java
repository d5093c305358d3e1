/*
 * Workflow node that reduces the data frame to numPartitions partitions with coalesce and passes
 * the result on.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeCoalesce extends NodeETL {

	private static final long serialVersionUID = 1L;

	public int numPartitions = 8;

	public NodeCoalesce() {
	}

	public NodeCoalesce(int id, String nm) {
		super(id, nm);
	}

	public NodeCoalesce(int id, String nm, int numPartitions) {
		super(id, nm);
		this.numPartitions = numPartitions;
	}
	
	@Override
	public boolean canRunSynchronous() {
		return false;
	}

	public void execute(JobContext jobContext) throws Exception {
		// Coalesce merges partitions without a shuffle and does not raise the partition count, so
		// a frame with 4 partitions stays at 4 even with the default of 8.
		Dataset<Row> coalesceDF = dataFrame.coalesce(numPartitions);
		passDataFrameToNextNodesAndExecute(jobContext, coalesceDF);
	}

}
