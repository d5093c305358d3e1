/*
 * Turns a workflow built in the UI, given either as a WorkflowUI or as its JSON, into an engine
 * Workflow. The JSON path first replaces "$name" parameters in the raw text, then parses it and
 * calls toFireWorkflow. toFireWorkflowBasic renders each UI node as a JSON array holding the class
 * name and a field object, which Serializer.nodefromjson decodes. It adds all nodes, then links
 * them along the edges in edge-id order. toFireWorkflow then copies schema, path and read settings
 * from the UI's dataset details into each structured dataset node whose dataset value matches a
 * detail's uuid.
 */
package fire.workflowui;

import fire.execute.WorkflowExecuteUI;
import fire.nodes.dataset.NodeDatasetStructured;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Serializer;
import fire.workflowengine.Workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

public class WorkflowSerializer
{
	public static Workflow toFireWorkflow(WorkflowUI workflowui) throws Exception
	{
		Workflow workflow = toFireWorkflowBasic(workflowui);

		ArrayList<Node> nodes = workflow.nodes;

		// Keyed by uuid. If two details share a uuid, the later one in the list wins.
		HashMap<String, DataSetDetailUI> dataSetsByUuid = new HashMap<String, DataSetDetailUI>();
		
		List<DataSetDetailUI> list = workflowui.getDataSetDetails();
		for(int i =0; i< list.size() ; i++)
		{
			DataSetDetailUI detail = list.get(i);
			dataSetsByUuid.put(detail.getUuid(), detail);
		}
		
		for(int i=0;i<nodes.size();i++)
		{
			Node firenode = nodes.get(i);
			
			if(firenode instanceof NodeDatasetStructured)
			{
				NodeDatasetStructured structured = (NodeDatasetStructured)firenode;
				
				// A node whose dataset uuid matches no detail keeps the values it was decoded
				// with.
				DataSetDetailUI dataSet = dataSetsByUuid.get(structured.dataset);
				
				if(dataSet!=null)
				{
					FireSchema fireSchema = FireSchema.fromJSON(dataSet.getDatasetSchema());
					
					structured.schema = fireSchema;
					structured.separator = dataSet.getDelimiter();
					structured.header = dataSet.isHeader();
					structured.readOptions = dataSet.getReadOptions();
					structured.filterLinesContaining = dataSet.getFilterLinesContaining();
					structured.path = dataSet.getPath();
					structured.datasetType = dataSet.getDatasetType();
				}
			}
				
		}
		
		
		return workflow;
	}
	

	public static Workflow toFireWorkflowBasic(WorkflowUI workflowui) throws Exception
	{
		Workflow workflow = new Workflow();
		workflow.name = workflowui.getName();

		// Empty names fall back to defaults. For example, a missing name and uuid give the name
		// "Fire" and the uuid "uuidFire".
		if (workflow.name == null || workflow.name.length() == 0)
		{
			workflow.name = "Fire";
		}

		workflow.uuid = workflowui.getUuid();

		if (workflow.uuid == null || workflow.uuid.length() == 0)
		{
			workflow.uuid = "uuid" + workflow.name;
		}

		ArrayList<Node> arrayList = new ArrayList<Node>();

		for (NodeUI node : workflowui.getNodes())
		{
			Node firenode = toFireNode(node);
			arrayList.add(firenode);
		}

		// All nodes are added before any link, so each edge can find both of its ends among them.
		for (Node node : arrayList)
		{
			workflow.addNode(node);
		}

		List<EdgeUI> edges = workflowui.getEdges();

		// Sorts the edges by ascending id so that links are added in that order.
		Collections.sort(edges, new Comparator<EdgeUI>() {
				@Override
				public int compare(EdgeUI e1, EdgeUI e2) {
					return e1.getId() > e2.getId() ? 1 : -1;
				}
			});
		
		for (EdgeUI edge : edges)
		{
			Node source = getNode(arrayList, edge.getSource());
			Node dest = getNode(arrayList, edge.getTarget());

			// An edge is skipped without error when its source or target id matches no node.
			if (source != null && dest != null)
				workflow.addLink(source, dest);
		}
		
		return workflow;
	}

	/**
	 * The id string is parsed as an int, so a non-numeric id throws NumberFormatException. Returns
	 * the first node with that id, or null if there is none.
	 */
	public static Node getNode(ArrayList<Node> arrayList, String nodeidstr)
	{
		int nodeid = Integer.parseInt(nodeidstr);
		for (Node node : arrayList)
		{
			if (node.id == nodeid)
				return node;
		}
		return null;
	}

	public static Node toFireNode(NodeUI node) throws Exception
	{
		// For class C, id 3, name "Load" and one textfield "path" = "/data", this builds [ "C",
		// {"id" : 3,\n "name" : "Load" ,\n"path" : "/data"} ]. The class name and field names are
		// inserted without escaping.
		String json = "[ \"" + node.getNodeClass() + "\", {" ;

		json += "\"id\" : " + node.getId();

		if (node.getName() != null)
		{
			json += ",\n \"name\" : \"" + StringEscapeUtils.escapeJavaScript(node.getName()) + "\" ";
		}
		int count = 0;

		String dsuuid = "";

		for (FieldUI field : node.getFields())
		{
			json += ",\n";

			String value = field.getValue();
			
			// Free-text widgets are escaped so that quotes, backslashes and newlines typed by the
			// user stay inside the JSON string.
			if(field.getWidget().equals("textfield") || field.getWidget().equals("textarea_small") || field.getWidget().equals("textarea_medium") || field.getWidget().equals("textarea_large"))
			{
				value = StringEscapeUtils.escapeJavaScript(value);
			}
			
			// Rich-text content is never passed on; it is always written as an empty string.
			if(field.getWidget().equals("textarea_rich"))
			{
				value = "";
			}

			// Null or empty values become "[]" for the list widgets named here and "" for all
			// others.
			if(value == null || value.length() == 0)
			{
				if(field.getWidget().equals("variables") || field.getWidget().equals("variables_common") || field.getWidget().equals("sort_columns"))
				{
					value = "[]";
				}
				else
				{
					value = "";
				}
			}
			
			// these widgets hold raw JSON values and are written without quotes; an empty one as "", which leaves the field's default
			String widget = field.getWidget();
			if(widget.equals("variables_common") || widget.equals("variables") || widget.equals("sort_columns")
			   || widget.equals("variables_map") || widget.equals("variables_map_edit") || widget.equals("variables_map_array")
			   || widget.equals("variables_map_select") || widget.equals("variables_list_select") || widget.equals("variables_list_array")
			   || widget.equals("variables_list_textfield")|| widget.equals("variables_list_edit") || widget.equals("schema_col_names")  || widget.equals("schema_col_types") 
			   || widget.equals("schema_col_formats") || widget.contains("array_multiple")   || widget.equals("key_array")  || widget.equals("value_array") || widget.equals("key_array_join")
			   || widget.equals("value_array_join")|| widget.equals("") || widget.equals("array_of_values") || widget.equals("list_textfield") || widget.equals("list_array"))
			{
				json += "\"" + field.getName() + "\" : "+(value.length() == 0 ? "\"\"" : value)+"";
			}
			else
			{
				json += "\"" + field.getName() + "\" : \""+value+"\"";
			}
			
			if(field.getName().equals("dataset"))
			{
				dsuuid = value;
			}
			
			count++;
		}
		
		json+="} ]";

		// Any decoding error from Serializer propagates to the caller.
		Node firenode = Serializer.nodefromjson(json);

		return firenode;
	}
	
	public static Workflow toFireWorkflowFromWorkflowUIJson(String workflowJson, String commandLineParameters) throws Exception
	{
		
		// Substitution runs on the raw text before parsing, so a "$name" placeholder can appear in
		// any string of the workflow.
		workflowJson = updateParametersInWorkflowJson(workflowJson, commandLineParameters);
		
		WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
		
		Workflow workflow = toFireWorkflow(workflowUI);
		
		return workflow;
	}
	
	public static String updateParametersInWorkflowJson(String workflowJson, String commandLineParameters)
	{
		// The JSON is parsed here only to read the workflow's own parameter string. The caller
		// parses the substituted text again.
		WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
		
		// The workflow's parameters come first, and command-line values then overwrite them. With
		// x=1 in the workflow and x=2 on the command line, "$x" becomes 2.
		Properties parameters = WorkflowExecuteUI.varsStringtoProperties(workflowUI.getParameters());
		
		Properties commandLineParametersProperties = WorkflowExecuteUI.varsStringtoProperties(commandLineParameters);
		
		Set<String> keysCommandLine = commandLineParametersProperties.stringPropertyNames();
		
		for(String key : keysCommandLine)
		{
			String value = commandLineParametersProperties.getProperty(key);
			
			parameters.setProperty(key, value);
		}
		
		
		// With the keys "in" and "input", "$input" is replaced first. Otherwise it would become
		// the value of "in" followed by "put".
		List<String> keys = new ArrayList<String>(parameters.stringPropertyNames());
		// longer names first, so that no name replaces the start of a longer one
		Collections.sort(keys, (a, b) -> b.length() - a.length());
		for(String key : keys)
		{
			String value = parameters.getProperty(key);
			// the value goes inside a JSON string of the workflow
			workflowJson = workflowJson.replace("$"+ key, StringEscapeUtils.escapeJava(value));
		}
		
		return workflowJson;
	}
	
	
	/**
	 * Same substitution as the string overload, but the overrides come as Properties. A null
	 * argument means no overrides.
	 */
	public static String updateParametersInWorkflowJson(String workflowJson, Properties commandLineParametersProperties)
	{
		if(commandLineParametersProperties==null)
		{
			commandLineParametersProperties = new Properties();
		}
		
		WorkflowUI workflowUI = WorkflowUI.fromJSON(workflowJson);
		
		Properties parameters = WorkflowExecuteUI.varsStringtoProperties(workflowUI.getParameters());
		
		Set<String> keysCommandLine = commandLineParametersProperties.stringPropertyNames();
		
		for(String key : keysCommandLine)
		{
			String value = commandLineParametersProperties.getProperty(key);
			
			parameters.setProperty(key, value);
		}
		
		
		List<String> keys = new ArrayList<String>(parameters.stringPropertyNames());
		// longer names first, so that no name replaces the start of a longer one
		Collections.sort(keys, (a, b) -> b.length() - a.length());
		for(String key : keys)
		{
			String value = parameters.getProperty(key);
			// the value goes inside a JSON string of the workflow
			workflowJson = workflowJson.replace("$"+ key, StringEscapeUtils.escapeJava(value));
		}
		
		return workflowJson;
	}
}
