/*
 * Holds record counts and good or bad percentages for a data-quality check, tagged with type
 * data-quality and converted to and from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

public class OutputDataValidation extends Output implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String dataQualityUuid;
	/**
	 * Counts start at 0, and the percentages are held as strings, so the JSON carries them as
	 * quoted text rather than numbers.
	 */
	public long totalRecords = 0;
	public long numGoodRecords = 0;
	public long numBadRecords = 0;
	public String percentGoodRecords = "0";
	public String percentBadRecords = "0";
	public int dataQualityStatus = 0;
	
	//default constructor needed by GSON to work
	public OutputDataValidation()
	{
		// Gson uses this constructor when parsing, so missing fields keep these zero defaults.
		type = "data-quality";
	}
	
	public String toJSON() 
	{
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
	
	public static OutputDataValidation fromJSON(String json)
	{
		Gson g = new Gson();
		OutputDataValidation oDataValid = g.fromJson(json, OutputDataValidation.class);
		return oDataValid;
	}
	
	public static void main (String [] args)
	{
		OutputDataValidation oDataValid = new OutputDataValidation();
		String json = oDataValid.toJSON();
		System.out.println(json);
	}
}
