package fire.httpserver;

import fire.workflowengine.DatasetType;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class GetDatasetType {

	/**
	 * The type by the file's extension; for a directory by its first data file (names starting with "_" or "."
	 * are skipped). CSV when no other type fits.
	 */
	public static DatasetType getDatasetTypeOfPath(ConfigurationService configurationService, String path,
			String userName) throws Exception {
		Path hdfsPath = new Path(SparkPathUtil.getSparkPath(configurationService, path, userName));
		String name = UserUtil.doAs(configurationService, userName, () -> {
			try (FileSystem fs = FileSystem.newInstance(hdfsPath.toUri(),
					HadoopConfUtil.getHadoopConfiguration(configurationService))) {
				FileStatus status = fs.getFileStatus(hdfsPath);
				if (status.isDirectory()) {
					for (FileStatus child : fs.listStatus(hdfsPath)) {
						String childName = child.getPath().getName();
						if (child.isFile() && !childName.startsWith("_") && !childName.startsWith(".")) {
							return childName;
						}
					}
				}
				return status.getPath().getName();
			}
		}).toLowerCase();
		if (name.endsWith(".json")) {
			return DatasetType.JSON;
		}
		if (name.endsWith(".parquet")) {
			return DatasetType.PARQUET;
		}
		if (name.endsWith(".avro")) {
			return DatasetType.AVRO;
		}
		return DatasetType.CSV;
	}
}
