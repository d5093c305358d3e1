/*
 * String operations by name; getName gives each constant's lowercase name, here equal to name().
 */
package fire.nodes.etl;

public enum StringFunction {
	trim, upper, lower, lefttrim, righttrim, removewhitespace;
	
	private String name;
	
	StringFunction() {
		name = name().toLowerCase();
	}
		
	public String getName() {
		return name;
	}
}
