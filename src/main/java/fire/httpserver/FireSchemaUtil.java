package fire.httpserver;

import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.Type;

public class FireSchemaUtil {

	/**
	 * The schema of a dataset: "hive:db:table" paths from Hive, else by datasetType (JSON, PARQUET, AVRO; CSV
	 * otherwise) from the file at the Spark form of path.
	 */
	public static FireSchema getSchemaForPath(ConfigurationService configurationService, String path, String delimiter,
			String filterLinesContaining, boolean header, String datasetType, FireSchema currentSchema, String userName)
			throws Exception {
		if (path.toLowerCase().startsWith("hive:")) {
			return HiveSchemaUtil.getHiveSchema(configurationService, path, currentSchema, userName);
		}
		String sparkPath = SparkPathUtil.getSparkPath(configurationService, path, userName);
		if ("JSON".equalsIgnoreCase(datasetType)) {
			return JsonSchemaUtil.getJsonSchema(configurationService, sparkPath, userName);
		}
		if ("PARQUET".equalsIgnoreCase(datasetType)) {
			return ParquetSchemaUtil.getParquetSchema(configurationService, sparkPath, userName);
		}
		if ("AVRO".equalsIgnoreCase(datasetType)) {
			return AvroSchemaUtil.getAvroSchema(configurationService, sparkPath, userName);
		}
		return CSVSchemaUtil.getCSVSchemaUsingDatabricksAndSparkflows(configurationService, sparkPath, delimiter,
				filterLinesContaining, header, currentSchema, userName);
	}

	/**
	 * INTEGER for an int, DOUBLE for another number, else STRING. A null or blank cell gives INTEGER, which widens
	 * no column.
	 */
	public static Type getType(String cellValue) {
		if (cellValue == null || cellValue.trim().length() == 0) {
			return Type.INTEGER;
		}
		try {
			Integer.parseInt(cellValue.trim());
			return Type.INTEGER;
		} catch (NumberFormatException ex) {
		}
		try {
			Double.parseDouble(cellValue.trim());
			return Type.DOUBLE;
		} catch (NumberFormatException ex) {
		}
		return Type.STRING;
	}
}
