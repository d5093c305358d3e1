/*
 * Gives the FireSchema of Parquet, Avro, JSON or JDBC data by loading it as a Spark DataFrame and
 * converting that DataFrame's schema.
 */
package fire.schema;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class InferSchema {

	public static FireSchema getParquetSchema(JobContext jobContext, String path) {
		Dataset<Row> df = jobContext.session().read().parquet(path);
		return new FireSchema(df.schema());
	}

	public static FireSchema getAvroSchema(JobContext jobContext, String path) {
		// Avro is read through format("avro"), which needs the spark-avro module on the classpath.
		Dataset<Row> df = jobContext.session().read().format("avro").load(path);
		return new FireSchema(df.schema());
	}

	public static FireSchema getJsonSchema(JobContext jobContext, String path) {
		// Spark infers a JSON schema by scanning the data, so this can read the whole input.
		Dataset<Row> df = jobContext.session().read().json(path);
		return new FireSchema(df.schema());
	}

	// Reads through FetchSampleData's JDBC query, which fetches at most 20 rows.
	public static FireSchema getJDBCSchema(JobContext jobContext, String url, String user, String password, String dbtable, String driver) {
		Dataset<Row> df = FetchSampleData.getJDBCDataset(jobContext, url, user, password, dbtable, driver);
		return new FireSchema(df.schema());
	}
}
