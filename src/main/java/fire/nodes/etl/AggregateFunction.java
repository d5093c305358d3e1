/*
 * Enumerates aggregate functions, each returning its lower-cased constant name from getName.
 */
package fire.nodes.etl;

public enum AggregateFunction {
	sum, min, max, avg, count;
	
	private String name;
	
	AggregateFunction() {
		name = name().toLowerCase();
	}
		
	public String getName() {
		return name;
	}
}
