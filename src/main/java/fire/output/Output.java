package fire.output;

/**
 * Base of every output a node sends to the workflow context; type names the kind of output.
 */
public abstract class Output {
	public String type;

	public abstract String toJSON();
}
