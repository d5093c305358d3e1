/*
 * Assigns a session number to each IP's rows. The input is cut to the IP and timestamp columns and
 * grouped by IP in Spark. Each group's timestamps are sorted and scanned, and a gap of more than
 * 30 minutes starts a new session number. The resulting IPSession records become a new DataFrame
 * that is handed to the following nodes.
 */
package fire.nodes.sessionize;

import fire.context.JobContext;
import fire.schemautil.SchemaUtil;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.Tuple2;
import scala.collection.Seq;

public class NodeSessionize extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;
    String ipColumn = "ipcolumn";
    String tsColumn = "ts";
    int diffTimeInMs = 1000;
    
    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema)
    {
        // The output schema is always a string ip column and an integer sessionId column, whatever
        // the input schema holds.
        return new FireSchema("ip sessionId", "string integer", null, null);
    }

    public NodeSessionize(int id, String nodeName, String ipcolumn, String tscolumn)
    {
        super (id, nodeName);
        this.ipColumn = ipcolumn;
        this.tsColumn = tscolumn;
    }

    public void execute(JobContext jobContext) throws Exception
    {
        String [] columns = {ipColumn, tsColumn};

        Seq<Column> seq = SchemaUtil.getColumnsAsSeq(dataFrame, columns);
        // Only the two named columns are kept, so each grouped Row carries just the IP and the
        // timestamp.
        Dataset<Row> df = dataFrame.select(seq);

        // The anonymous Spark functions below read these local copies of the column names.
        String ipcol = ipColumn;
        String tscol = tsColumn;

		JavaPairRDD<String, Iterable<Row>> rowsByIp = df.javaRDD().groupBy(new Function<Row, String>() {
            @Override
            public String call(Row r) throws Exception {
            	// The IP column must hold strings.
            	return r.getAs(ipcol);
            }
        });

		JavaRDD<IPSession> result = rowsByIp.flatMap(new FlatMapFunction<Tuple2<String, Iterable<Row>>, IPSession>()
		{
            @Override
            public Iterator<IPSession> call(Tuple2<String, Iterable<Row>> t)
            {
            	 LinkedList<IPSession> sessions = new LinkedList<IPSession>();
            	 
            	 ArrayList<Timestamp> timestamps = new ArrayList<Timestamp>();
            	 
            	 Iterable<Row> rows = t._2();
            	 for (Row row : rows)
	        	 {
            		 Timestamp ts = row.getAs(tscol);
            		 timestamps.add(ts);
	        	 }
            	 
            	 String ip = t._1();
            	 // groupBy gives no order within a group, and sorting here makes each gap compare
            	 // neighbouring times; a null timestamp makes this sort throw.
            	 Collections.sort(timestamps);

            	 // Numbering restarts at 0 for every IP group.
            	 int sessionid = 0;
            	 for (int i = 1; i < timestamps.size(); i++)
            	 {
            		 Timestamp current = timestamps.get(i);
            		 Timestamp previous = timestamps.get(i-1);
            		 
            		 // The threshold is 1,800,000 ms and the test is strictly greater: times
            		 // 10:00, 10:10 and 10:50 give gaps of 10 and 40 minutes, so the ids are 0
            		 // then 1, while a gap of exactly 30 minutes stays in the same session.
            		 if ( (current.getTime() - previous.getTime()) > 30 * 60*1000)  // >30m
            		 {
            			 sessionid++;
            		 }

            		 IPSession ipSession = new IPSession();
            		 ipSession.ip = ip;
            		 ipSession.sessionId = sessionid;
            		 
            		 sessions.add(ipSession);
            	 }
               return sessions.iterator();
            }
        });

        // Spark derives the DataFrame columns from IPSession.class used as a bean class.
        Dataset<Row> dfSession = jobContext.session().createDataFrame(result, IPSession.class);
        passDataFrameToNextNodesAndExecute(jobContext, dfSession);
    }
}
