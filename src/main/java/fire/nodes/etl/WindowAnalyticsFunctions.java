/*
 * Lists four window analytics functions, each giving its lower-case constant name.
 */
package fire.nodes.etl;

public enum WindowAnalyticsFunctions {
	first_value,
	last_value,
	lag,
	lead
	;
	
	private String name = name().toLowerCase();
	
	public String getName() {
		return name;
	}
}
