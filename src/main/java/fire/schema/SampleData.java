package fire.schema;

public class SampleData {

	public String[] headers;
	public String[][] cells;

	public SampleData() {
	}
}
