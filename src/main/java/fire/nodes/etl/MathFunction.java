/*
 * Enumerates math functions, each returning its lower-cased constant name from getName.
 */
package fire.nodes.etl;

public enum MathFunction {
	log, sqrt, pow, exp, round;
	
	private String name;
	
	MathFunction() {
		name = name().toLowerCase();
	}
		
	public String getName() {
		return name;
	}
}
