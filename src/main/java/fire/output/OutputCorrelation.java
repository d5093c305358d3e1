/*
 * Carries a correlation string and status for a data-quality entry, tagged with type data-quality;
 * toJSON and fromGSON convert it to and from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputCorrelation extends Output implements Serializable
{
    /**
     * Gson skips static fields, so this logger and serialVersionUID never appear in the JSON.
     */
    private static final Logger logger = LoggerFactory.getLogger(OutputCorrelation.class);
	private static final long serialVersionUID = 1L;
	
	public String dataQualityUuid;
	public String correlation;
	public int correlation_status;
	
	//default constructor needed by GSON to work
	public OutputCorrelation()
	{
		// Gson calls this no-argument constructor, so parsed JSON that has no type value keeps
		// data-quality, and absent fields keep their defaults.
		type = "data-quality";
	}
	
	public String toJSON() 
	{
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
	
	public static OutputCorrelation fromGSON(String json)
	{
		Gson g = new Gson();
		OutputCorrelation oCorrelation = g.fromJson(json, OutputCorrelation.class);
		return oCorrelation;
	}
	
    public static void main (String [] args)
	{
        OutputCorrelation oCorrelation = new OutputCorrelation();
        String json = oCorrelation.toJSON();
        logger.info(json);
	}
}
