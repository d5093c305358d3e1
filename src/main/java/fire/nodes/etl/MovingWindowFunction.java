/*
 * Enumerates statistics that can be computed over a moving window, each returning its lower-cased
 * constant name, identical to the constant, from getName.
 */
package fire.nodes.etl;

public enum MovingWindowFunction {
	avg, min, max, stddev, variance, skewness, kurtosis, coefficient_of_variation, range, rms;
	
	private String name;
	
	MovingWindowFunction() {
		name = name().toLowerCase();
	}
		
	public String getName() {
		return name;
	}
}
