/*
 * Read-only holder for a dataset's details as the UI's workflow JSON carries them. Gson fills the
 * private fields, no setters exist, and any value missing from the JSON stays null, or false for
 * header.
 */
package fire.workflowui;

import fire.workflowengine.DatasetType;

public class DataSetDetailUI
{
	private String uuid;
	private String datasetSchema;
	private String delimiter;
	private boolean header;
	private String readOptions;
	private String filterLinesContaining;
	private String path;
	private DatasetType datasetType;

	public String getUuid()
	{
		return uuid;
	}

	public String getDatasetSchema()
	{
		return datasetSchema;
	}

	public String getDelimiter()
	{
		return delimiter;
	}

	public boolean isHeader()
	{
		return header;
	}

	public String getReadOptions()
	{
		return readOptions;
	}

	public String getFilterLinesContaining()
	{
		return filterLinesContaining;
	}

	public String getPath()
	{
		return path;
	}

	public DatasetType getDatasetType()
	{
		return datasetType;
	}
}
