/*
 * Top level of the UI's workflow JSON: a name, a uuid, a parameters string, and lists of nodes, of
 * edges linking node ids, and of dataset details. fromJSON maps the text straight onto these
 * fields. Lists left out of the JSON stay empty, since the initializers run before Gson fills the
 * object.
 */
package fire.workflowui;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

public class WorkflowUI
{
	private String name;
	private String uuid;
	private String parameters;
	private List<NodeUI> nodes = new ArrayList<NodeUI>();
	private List<EdgeUI> edges = new ArrayList<EdgeUI>();
	private List<DataSetDetailUI> dataSetDetails = new ArrayList<DataSetDetailUI>();

	/**
	 * Malformed JSON makes Gson throw, while null or empty input returns null.
	 */
	public static WorkflowUI fromJSON(String json)
	{
		return new Gson().fromJson(json, WorkflowUI.class);
	}

	public String getName()
	{
		return name;
	}

	public String getUuid()
	{
		return uuid;
	}

	public String getParameters()
	{
		return parameters;
	}

	public List<NodeUI> getNodes()
	{
		return nodes;
	}

	public List<EdgeUI> getEdges()
	{
		return edges;
	}

	public List<DataSetDetailUI> getDataSetDetails()
	{
		return dataSetDetails;
	}
}
