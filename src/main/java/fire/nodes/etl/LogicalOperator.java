/*
 * Enumerates logical operators for combining conditions, each returning its lower-cased constant
 * name from getName.
 */
package fire.nodes.etl;

public enum LogicalOperator {
	NONE, AND, OR;
	
	private String name;
	
	LogicalOperator() {
		name = name().toLowerCase();
	}
		
	public String getName() {
		return name;
	}
}
