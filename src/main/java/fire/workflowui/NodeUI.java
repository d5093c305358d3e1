/*
 * One node of the UI's workflow JSON: a string id, a display name, the fully qualified node class
 * and its fields. The fields list stays empty when the JSON leaves it out.
 */
package fire.workflowui;

import java.util.ArrayList;
import java.util.List;

public class NodeUI
{
	private String id;
	private String name;
	private String nodeClass;
	private List<FieldUI> fields = new ArrayList<FieldUI>();

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getNodeClass()
	{
		return nodeClass;
	}

	public List<FieldUI> getFields()
	{
		return fields;
	}
}
