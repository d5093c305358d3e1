/*
 * Holds Spark job statistics as a Gson-mapped record tagged with type metrics: stage and task
 * counts, submission and completion times, executor timings, result size, spill, read and write
 * totals, and shuffle counters. toJSON writes every instance field, and fromGSON reads them back
 * by field name.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputMetrics extends Output implements Serializable
{
    private static final Logger logger = LoggerFactory.getLogger(OutputMetrics.class);
	private static final long serialVersionUID = 1L;

    /**
     * Field names, unit suffixes included, serve as the JSON keys, so renaming a field changes
     * what fromGSON reads back from stored JSON.
     */
    public int numStages;
    public int numTasks;

    /**
     * All numeric fields are primitives starting at 0, so a key missing from parsed JSON yields 0
     * rather than null.
     */
    public long submissionTime;
    public long completionTime;
    public long duration_In_Ms;

    public long executorRunTime_In_Ms;
    public long executorCpuTime_In_Ms;
    public long executorDeserializeTime_In_Ms;
    public long executorDeserializeCpuTime_In_Ms;
    public long resultSerializationTime_In_Ms;
    public long jvmGCTime_In_Ms;
    public long resultSize_In_Bytes;

    public int numUpdatedBlockStatuses;
    public long diskBytesSpilled_In_Bytes;
    public long memoryBytesSpilled_In_Bytes;
    public long peakExecutionMemory_In_Bytes;
    public long recordsRead;
    public long bytesRead_In_Bytes;
    public long recordsWritten;
    public long bytesWritten;

    public long shuffleFetchWaitTime_In_Ms;
    public long shuffleTotalBytesRead_In_Bytes;
    public long shuffleTotalBlocksFetched;
    public long shuffleLocalBlocksFetched;
    public long shuffleRemoteBlocksFetched;
    public long shuffleWriteTime_In_Ms;
    public long shuffleBytesWritten_In_Bytes;
    public long shuffleRecordsWritten;

	//default constructor needed by GSON to work
	public OutputMetrics()
	{
		// Gson calls this constructor when parsing, which is how type becomes metrics on objects
		// built by fromGSON.
		type = "metrics";
	}
	
	public String toJSON() 
	{
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
	
	public static OutputMetrics fromGSON(String json)
	{
		Gson g = new Gson();
		OutputMetrics metrics = g.fromJson(json, OutputMetrics.class);
		return metrics;
	}
	
    public static void main (String [] args)
	{
        OutputMetrics metrics = new OutputMetrics();
        String json = metrics.toJSON();
        logger.info(json);
	}
}
