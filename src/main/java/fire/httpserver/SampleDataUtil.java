/*
 * Fetches sample rows for a dataset path and chooses the reader the same way the schema lookup
 * does. A "hive:" prefix, in any case, goes to Hive with the raw path. Any other path is first
 * resolved to its Spark form. It is then read as JSON, Parquet or Avro by datasetType, ignoring
 * case, with CSV for anything else, including null.
 */
package fire.httpserver;

import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

public class SampleDataUtil {

	/**
	 * Sample rows of a dataset, dispatched like FireSchemaUtil.getSchemaForPath.
	 */
	public static SampleData getSampleDataForPath(ConfigurationService configurationService, String path,
			String delimiter, boolean header, String datasetType, FireSchema currentSchema, String userName)
			throws Exception {
		if (path.toLowerCase().startsWith("hive:")) {
			return HiveSchemaUtil.getHiveSampleData(configurationService, path, currentSchema, userName);
		}
		String sparkPath = SparkPathUtil.getSparkPath(configurationService, path, userName);
		if ("JSON".equalsIgnoreCase(datasetType)) {
			return JsonSchemaUtil.getJsonSampleData(configurationService, sparkPath, userName);
		}
		if ("PARQUET".equalsIgnoreCase(datasetType)) {
			return ParquetSchemaUtil.getParquetSampleData(configurationService, sparkPath, userName);
		}
		if ("AVRO".equalsIgnoreCase(datasetType)) {
			return AvroSchemaUtil.getAvroSampleData(configurationService, sparkPath, userName);
		}
		// Unlike the schema lookup, the CSV sample takes no line filter and no current schema.
		return CSVSchemaUtil.getCSVSampleData(configurationService, sparkPath, delimiter, header, userName);
	}
}
