/*
 * Forwards the incoming dataset unchanged to the next nodes; the subworkflow text is kept on the
 * node, but execute does not read it.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeSubWorkflow extends NodeETL implements Serializable {

	public String subworkflow = "";

    public NodeSubWorkflow() {

    }

    public NodeSubWorkflow(int id, String name) {
        super(id,name);
    }

	@Override
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = dataFrame;
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

}
