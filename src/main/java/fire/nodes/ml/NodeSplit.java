package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This node splits the input data into training and testing data.
 * According to the split ratio, the data is split into two parts.
 */
public class NodeSplit extends Node{
	private static final Logger logger = LoggerFactory.getLogger(NodeSplit.class);
	private static final long serialVersionUID = 1L;

	public double fraction1 = 0.8;
	public String splitRatio;//multiple ratios split seperated by spaces
	//("0.7 0.3")
	//Used to reproduce the same random splitting (using the same seed, you will get the same splits). 
	public Long seed=-1L;//if -1 no seed;

	/**
	 * Empty constructor for serialization/deserialization of the class
	 */
	public NodeSplit(){
		super();
	}

	public NodeSplit(int nodeid,String nm){
		super(nodeid, nm);
	}

	public NodeSplit(int nodeid,String nm,String sp){
		this(nodeid, nm);
		splitRatio=sp;
	}

	public NodeSplit(int nodeid,String nm,String sp,Long seed){
		this(nodeid, nm,sp);this.seed=seed;
	}

	/**
	 * This method divides the data into two parts - training and testing dataset.
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception{
		if(splitRatio==null){
			// A random split into disjoint parts of about fraction1 and the rest of the input.
			Dataset<Row>[] dfs = dataFrame.randomSplit(new double[] {fraction1, 1-fraction1});
			Dataset<Row> training = dfs[0];
			Dataset<Row> test = dfs[1];
			// Only the training sample is used to run the next nodes.
			passDataFrameToNextNodes(jobContext, training,test);
			executeNextNodes(jobContext, training);
		}else{
			String[] ratioStrs=splitRatio.trim().split(" ");
			double[] ratios=new double[ratioStrs.length];
			if(ratios.length>0){
				int i=0;
				for(String s:ratioStrs){
					ratios[i]=Double.parseDouble(s);
					i++;
				}
			}
			for(Double ratio: ratios){
				logger.info(ratio.toString());
			}
			// Only two or three ratios are accepted, but only the first two split parts are passed
			// on.
			if(ratios.length>3 ||ratios.length<2){
				throw new Exception(" Maximum three splits & Minimum two splits :: Current number of splits :"+ratios.length);
			}
			// The seed is used only for two-way splits; three-way splits are always unseeded and
			// not reproducible.
			if(ratios.length==2 & seed!=-1){
				Dataset<Row>[] dfs = dataFrame.randomSplit(ratios,this.seed);
				passDataFrameToNextNodes(jobContext,dfs[0], dfs[1]);
			}else{
				Dataset<Row>[] dfs = dataFrame.randomSplit(ratios);
				passDataFrameToNextNodes(jobContext,dfs[0], dfs[1]);
			}
			// The next nodes run on the unsplit input after the split parts have been handed over.
			executeNextNodes(jobContext, dataFrame);
		}
	}
}
