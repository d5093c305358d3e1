/*
 * Holds a model id with test metrics, test data path and metric strings as a Gson-mapped record
 * tagged with type modelevaluation.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputModelEvaluation extends Output implements Serializable
{
    private static final Logger logger = LoggerFactory.getLogger(OutputModelEvaluation.class);
	private static final long serialVersionUID = 1L;
	
	public String model_uuid;
	public String test_metrics;
	public String test_datapath;
	public String metrics;
    public String metrics_type;
    
	//default constructor needed by GSON to work
	public OutputModelEvaluation()
	{
		// Gson runs this constructor during fromGSON, so type stays modelevaluation unless the
		// JSON supplies another value.
		type = "modelevaluation";
	}
	
	public String toJSON() 
	{
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}

	public static OutputModelEvaluation fromGSON(String json)
	{
		Gson g = new Gson();
		OutputModelEvaluation obj = g.fromJson(json, OutputModelEvaluation.class);
        return obj;
	}
	
    public static void main (String [] args)
	{
        // Logs the JSON of a fresh instance, in which the null string fields are omitted.
        OutputModelEvaluation obj = new OutputModelEvaluation();
        String json = obj.toJSON();
        logger.info(json);
	}
}
