/*
 * Enumerates three ways to compare a left and a right data frame, each returning its upper-cased
 * constant name, identical to the constant, from getName.
 */
package fire.nodes.etl;

public enum CompareOptions {
	LEFTDATAFRAME_EXCEPT_RIGHTDATAFRAME,
	LEFTDATAFRAME_INTERSECT_RIGHTDATAFRAME,
	RIGHTDATAFRAME_EXCEPT_LEFTDATAFRAME
	;
	
	private String name;
	
	CompareOptions() {
		name = name().toUpperCase();
	}
		
	public String getName() {
		return name;
	}
}
