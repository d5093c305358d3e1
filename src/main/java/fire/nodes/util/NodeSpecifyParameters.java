/*
 * Copies parallel name and value arrays into the job context's allParameters map, but only when
 * putParametersIntoJobContext is called, not during execute.
 */
package fire.nodes.util;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.util.HashMap;

//holds name/value parameters for the job context
//execute does nothing with the dataFrame
public class NodeSpecifyParameters extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * names[i] pairs with values[i], and values must be at least as long as names or the loop
	 * below indexes past its end.
	 */
	public String[] names = new String[0];
	public String[] values= new String[0];
	
	public NodeSpecifyParameters()
	{
	}
	
    public NodeSpecifyParameters(int id, String nodeName, int tempn)
    {
        super (id, nodeName);
    }

    public void putParametersIntoJobContext(JobContext jobContext)
    {
    	for (int i=0;i<names.length;i++)
        {
            // Entries with a null value or with a null or blank name are skipped; both sides are
            // trimmed, and a repeated name overwrites the earlier value in the map.
            if(names[i]!=null && values[i]!=null && names[i].trim().length()>0)
            {
                putNameValue(jobContext.allParameters,names[i].trim(), values[i].trim());
            }
        }
    }

    private void putNameValue(HashMap hashMap, String name, String val)
    {
        if (name != null && name.length() > 0) 
        {
            hashMap.put(name, val);
        }
    }

    public void execute (JobContext jobContext) throws Exception
    {
    	;
    }
}
