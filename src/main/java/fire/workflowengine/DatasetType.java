package fire.workflowengine;

/**
 * Kinds of dataset a path holds. The UI sends these names as strings.
 */
public enum DatasetType {
	CSV, JSON, PARQUET, AVRO, EXCEL
}
