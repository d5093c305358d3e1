/*
 * Heat map output: labels, metadata and a list of cells, which toJSON writes with Gson. The type
 * is set to heatmap so receivers can tell it from other outputs.
 */
package fire.output;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.Gson;

/**
 * A matrix of labelled values shown as a heat map.
 */
public class OutputHeatmap extends Output implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	public String title;
	public String[] labels;
	public int categories;
	public String tabId;
	public ArrayList<HeatMapItem> values = new ArrayList<HeatMapItem>();

	public OutputHeatmap(int id, String name) {
		type = "heatmap";
		this.id = id;
		this.name = name;
	}

	public String toJSON() {
		// Uses a fresh default Gson on each call, which escapes HTML characters, unlike
		// HttpSerialization's.
		return new Gson().toJson(this);
	}
}
