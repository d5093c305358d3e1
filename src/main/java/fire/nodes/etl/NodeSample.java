/*
 * Draws a random sample of the incoming rows through Spark's sample, with or without replacement,
 * and passes it on.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeSample extends NodeDataset implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeSample.class);

	public boolean withReplacement;
	/**
	 * Without replacement this is each row's chance of being kept, from 0 to 1; with replacement
	 * it is the expected number of copies of each row.
	 */
	public double fraction;
	public long seed;

    public NodeSample() {

    }

    public NodeSample(int id, String nm, boolean withReplacement, double fraction, long seed) {
    	super(id, nm);
        this.withReplacement = withReplacement;
        this.fraction = fraction;
        this.seed = seed;
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
    	logger.info("Sampling data with  withReplacement :" + withReplacement + " fraction :" + fraction + " seed :" + seed);

		Dataset<Row> outDF = null;

		// A seed of 0 leaves the seed choice to Spark, so runs differ; any other value makes the
		// sample repeatable for the same input.
		if (seed == 0) {
			outDF = dataFrame.sample(withReplacement, fraction);
		} else {
			outDF = dataFrame.sample(withReplacement, fraction, seed);
		}
    	this.passDataFrameToNextNodesAndExecute(jobContext, outDF);
    }
}
