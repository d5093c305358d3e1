package allara.util;

/**
 * POJO to represent string, string tuple
 *
 */
public class StringString
{
	public String str1 = "";
	public String str2 = "";
	
	public StringString(String str1, String str2)
	{
		this.str1 = str1;
		this.str2 = str2;
	}
}
