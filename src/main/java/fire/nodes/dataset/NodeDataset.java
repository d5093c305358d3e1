package fire.nodes.dataset;

import fire.constants.Constants;
import fire.context.ContextSingletonHelper;
import fire.context.JobContext;
import fire.httpserver.CSVSchemaUtil;
import fire.schema.FetchSampleData;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;

/**
 * Base of the nodes that read a dataset from a path.
 */
public abstract class NodeDataset extends Node {
	private static final long serialVersionUID = 1L;

	public String path = "";

	public NodeDataset() {
	}

	public NodeDataset(int id, String name) {
		super(id, name);
	}

	public NodeDataset(int id, String name, String path) {
		super(id, name);
		this.path = path;
	}

	/**
	 * The schema the agent gives for the CSV files at path (getOutputSchemaOfNode): CSVSchemaUtil's, on a sample
	 * of 20 rows. A null job context takes the shared session's.
	 */
	protected FireSchema csvSchema(JobContext jobContext, String separator, boolean header) {
		if (jobContext == null)
			jobContext = ContextSingletonHelper.createJobContext(false, "", "", JobContext.RUNNING_LOCALLY, "", null,
					"Fire");
		return CSVSchemaUtil.getCSVSchema(
				FetchSampleData.getCSVSampleData(jobContext, path, separator, header, Constants.NUM_ROWS_SAMPLE_DATA),
				header);
	}
}
