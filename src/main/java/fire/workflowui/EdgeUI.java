/*
 * One UI link from the node with id source to the node with id target, filled by Gson.
 */
package fire.workflowui;

public class EdgeUI
{
	private int id;
	private String source;
	private String target;

	public int getId()
	{
		return id;
	}

	public String getSource()
	{
		return source;
	}

	public String getTarget()
	{
		return target;
	}
}
