/*
 * One named field of a UI node, its value held as text beside a widget tag, filled by Gson.
 */
package fire.workflowui;

public class FieldUI
{
	private String name;
	private String value;
	private String widget;

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String getWidget()
	{
		return widget;
	}
}
