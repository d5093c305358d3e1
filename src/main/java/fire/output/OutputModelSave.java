/*
 * Records a model id and the path it was saved to, tagged with type modelsave and converted to and
 * from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputModelSave extends Output implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(OutputModelSave.class);
	private static final long serialVersionUID = 1L;
	
	public String model_uuid;
	public String path;
	
	//default constructor needed by GSON to work
	public OutputModelSave()
	{
		// Gson uses this no-argument constructor, so objects from fromGSON start tagged modelsave.
		type = "modelsave";
	}
	
	public String toJSON() 
	{
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}

	public static OutputModelSave fromGSON(String json)
	{
		Gson g = new Gson();
		OutputModelSave obj = g.fromJson(json, OutputModelSave.class);
        return obj;
	}
	
    public static void main (String [] args)
	{
        OutputModelSave obj = new OutputModelSave();
        String json = obj.toJSON();
        logger.info(json);
	}

}
