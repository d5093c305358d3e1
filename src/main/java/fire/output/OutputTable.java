package fire.output;

import java.io.Serializable;

import com.google.gson.Gson;

/**
 * Rows of a dataframe: row 0 holds the column names, row 1 the Spark types, then the data.
 */
public class OutputTable extends Output implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	public String title;
	public String[][] cellValues;
	public int resultType;

	public OutputTable() {
		type = "table";
	}

	public String toJSON() {
		return new Gson().toJson(this);
	}
}
