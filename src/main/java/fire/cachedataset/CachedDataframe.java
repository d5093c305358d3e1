/*
 * Keeps a dataset in memory as its collected rows and schema, together with the signature of the
 * nodes that produced it, and builds a Spark Dataset from them again when one is asked for.
 */
package fire.cachedataset;

import fire.context.JobContext;

import java.util.Calendar;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;

class CachedDataframe {
	/**
	 * Set when the object is built; the lookup uses its age to decide which entries to evict.
	 */
	public Calendar cachedAt = Calendar.getInstance();
	public String nodeSignature = "";
	public List<Row> rows = null;
	public StructType schema = null;

	public CachedDataframe(String nodeSignature, List<Row> rows,
			StructType schema) {
		this.nodeSignature = nodeSignature;
		this.rows = rows;
		this.schema = schema;
	}

	/**
	 * Each call creates a new Dataset from the stored rows through the job's session, without
	 * reading the original source again.
	 */
	public Dataset<Row> getDataframe(JobContext jobContext) {
		Dataset<Row> df = jobContext.session().createDataFrame(rows, schema);
		return df;
	}

}
