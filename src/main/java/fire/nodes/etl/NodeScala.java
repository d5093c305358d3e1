/*
 * Runs user-written Scala code in the job's Scala interpreter and forwards a result dataset to the
 * next nodes. execute binds the job context, the Spark session, the Spark context, the SQL context
 * and, when present, the incoming dataset as inDF. It then interprets code while capturing the
 * printed output. If the code registers a temporary view named outDF, that view's rows go
 * downstream; otherwise the incoming dataset passes through. getOutputSchema does not look at the
 * code and reports only the columns set in the three output arrays.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.immutable.List;
import scala.collection.immutable.Nil$;
import scala.tools.nsc.interpreter.Results;

public class NodeScala extends Node implements Serializable {

  	private static final Logger logger = LoggerFactory.getLogger(NodeScala.class);
	
	private static final long serialVersionUID = 1L;

  	/**
  	 * The default prints the incoming rows and leaves no outDF view, so the input passes through
  	 * unchanged.
  	 */
  	public String code = "inDF.show()";
  	
  	/**
  	 * Read together by getOutputSchema, where the entry at each index of the name, type and format
  	 * arrays describes one output column. They are empty by default, so the reported schema then
  	 * has no columns.
  	 */
  	public String[] outputColNames = new String[0];
	public  FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
	public String[] outputColFormats = new String[0];
  	
  	public NodeScala() {

    }

    public NodeScala(int id, String name) {
        super(id,name);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {

      	logger.info("Executing the NodeScala.");
    	logger.info("Code:  " + code);
  	
      	// Every binding below gets the @transient annotation, built by prepending it to an empty
      	// Scala list.
      	List empty = Nil$.MODULE$;
        List annotations = empty.$colon$colon("@transient");
      	
    	if (jobContext == null) jobContext.workflowctx().out(this, "jobContext is null");
    	if (jobContext.imain() == null) jobContext.workflowctx().out(this, "jobContext.sparkimain() is null");
    	if (jobContext.session() == null) jobContext.workflowctx().out(this, "jobContext.session() is null");
    	if (jobContext.session().sparkContext() == null) jobContext.workflowctx().out(this, "jobContext.session.sparkContext() is null");
    	if (jobContext.session().sparkContext() == null) jobContext.workflowctx().out(this, "jobContext.session.sparkContext() is null");
      	
    	// Creating a binding reference of the jobContext class so that
    	// Spark variables(spark, sc, sqlContext) can be accessed from the scala code
    	jobContext.imain().bind("jobContext", "fire.context.JobContext", jobContext, annotations);
   
    	jobContext.imain().bind("spark", "org.apache.spark.sql.SparkSession", jobContext.session(), annotations);
    	jobContext.imain().bind("sc", "org.apache.spark.SparkContext", jobContext.session().sparkContext(), annotations);
    	jobContext.imain().bind("sqlContext","org.apache.spark.sql.SQLContext",jobContext.sqlctx(), annotations);

    	// inDF is bound only when an upstream node supplied a dataset, so code that reads it needs
    	// an input link.
    	if (dataFrame != null) {
    		logger.info("Binding Incoming dataframe to inDF");
    		jobContext.imain().bind("inDF", "org.apache.spark.sql.DataFrame", dataFrame, annotations);	
    	}
    	
        jobContext.imain().setContextClassLoader();
        
        // Clearing the captured stream first means the text read after interpret, which is also
        // put into the failure message, holds only this run's output.
        jobContext.sparkimainoutputstream().reset();
        // an outDF left by an earlier run must not stand in for this code's output
        jobContext.session().catalog().dropTempView("outDF");
      
        Results.Result result = jobContext.imain().interpret(this.code);
      
      	String output = jobContext.sparkimainoutputstream().toString();
      
      	// The interpreter result is Success, Error or Incomplete, and only Success proceeds. Code
      	// left open, such as an unclosed brace, therefore fails the node the same way a compile
      	// error does.
      	if (result.toString().contains("Success")) {
      		logger.info("Success executing Scala node");
      		// tableExists also finds temporary views, so code ending with
      		// df.createOrReplaceTempView("outDF") makes that dataset the output.
      		Dataset<Row> outDF = jobContext.session().catalog().tableExists("outDF")
      				? jobContext.session().sql("select * from outDF") : null;
      		
      		if (outDF != null) {
      			passDataFrameToNextNodesAndExecute(jobContext, outDF);	
      		} else {
      			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
      		}      		
      	} else {
      		throw new Exception("Error in running the Scala node : " + output);        
        }     
    }
    
    @Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
			    	
    	FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);		    	
		schema.setColMLTypes();
		
		return schema;
	}
}
