/*
 * Carries a summary string and status for a data-quality entry, tagged with type data-quality and
 * converted to and from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputDataSummary extends Output implements Serializable
{
    private static final Logger logger = LoggerFactory.getLogger(OutputDataSummary.class);
	private static final long serialVersionUID = 1L;
	
	public String dataQualityUuid;
	public String summary;
	public int summary_status;
	
	//default constructor needed by GSON to work
	public OutputDataSummary()
	{
		// fromGSON runs this constructor through Gson, so the data-quality tag survives JSON that
		// omits type.
		type = "data-quality";
	}
	
	public String toJSON() 
	{
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
	
	public static OutputDataSummary fromGSON(String json)
	{
		Gson g = new Gson();
		OutputDataSummary oDataSummary = g.fromJson(json, OutputDataSummary.class);
		return oDataSummary;
	}
	
    public static void main (String [] args)
	{
        // Logs the JSON of a default instance, in which only the inherited type and the zero
        // status have values.
        OutputDataSummary datasummary = new OutputDataSummary();
        String json = datasummary.toJSON();
        logger.info(json);
	}
}
