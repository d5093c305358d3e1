/*
 * Holds model summary content as a content type plus either a list of StringString pairs or a
 * plain string, converted to and from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;

public class OutputModelSummary extends Output implements Serializable
{
    public String contentType;
	/**
	 * Null unless set, and Gson then leaves it out of the JSON; contentString starts empty and is
	 * always written.
	 */
	public ArrayList<StringString> contentArray;
	public String contentString="";
	
	/**
	 * No constructor here assigns type, so the JSON carries whatever value the inherited field
	 * holds.
	 */
	public String toJSON() 
	{
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
	
	public static OutputModelSummary fromJSON(String json)
	{
		Gson g = new Gson();
		OutputModelSummary obj = g.fromJson(json, OutputModelSummary.class);
        return obj;
	}
	
	/**
	 * Round-trips one pair through toJSON and fromJSON and prints the result, which should match
	 * the first JSON.
	 */
	public static void main (String [] args)
	{
		OutputModelSummary obj = new OutputModelSummary();
        obj.contentArray = new ArrayList<StringString>();
        
        obj.contentArray.add(new StringString("aaa", "bbb"));
		
        String json = obj.toJSON();
        
        obj = OutputModelSummary.fromJSON(json);
        System.out.println(obj.toJSON());
	}
}
