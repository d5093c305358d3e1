package fire.util.helperclasses;

import java.io.Serializable;

public class StringBoolean implements Serializable {

	private static final long serialVersionUID = 1L;

	public String str;
	public boolean b;

	public StringBoolean(String str, boolean b) {
		this.str = str;
		this.b = b;
	}
}
