/*
 * Holds a trained model's identifiers, path, feature and metric strings, title, description and
 * state as a Gson-mapped record tagged with type model.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputModel extends Output implements Serializable
{
    private static final Logger logger = LoggerFactory.getLogger(OutputModel.class);
	private static final long serialVersionUID = 1L;
	
	/**
	 * Gson leaves out null fields by default, so unset string fields like these are omitted from
	 * the JSON, while title and description, initialised to empty strings, are written unless set
	 * to null.
	 */
	public String model_uuid;
	public String category;
	public String algorithm;
	public String model_path;
	public String features;
	public String features_importance;
	public String train_metrics;
	public String model_summary;
	public String ml_technology;
	public String title = "";
	public String description = "";
	/**
	 * Boxed Integers starting at 0; an explicit JSON null would leave them null.
	 */
	public Integer state = 0;
	public Integer modelTraningTime = 0;

	
	//default constructor needed by GSON to work
	public OutputModel()
	{
		type = "model";
	}
	
	public String toJSON() 
	{
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
	
	public static OutputModel fromGSON(String json)
	{
		Gson g = new Gson();
		OutputModel oModel = g.fromJson(json, OutputModel.class);
        return oModel;
	}
	
    public static void main (String [] args)
	{
        OutputModel omodel = new OutputModel();
        String json = omodel.toJSON();
        
        logger.info(json);
	}
}
