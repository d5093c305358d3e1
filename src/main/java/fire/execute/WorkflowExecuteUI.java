package fire.execute;

import java.util.Properties;

public class WorkflowExecuteUI {

	// "k=v k2=v2" (whitespace separated) -> Properties; a token without '=' is skipped, null or "" gives none.
	public static Properties varsStringtoProperties(String vars) {
		Properties properties = new Properties();
		if (vars == null || vars.trim().length() == 0)
			return properties;
		for (String token : vars.trim().split("\\s+")) {
			int eq = token.indexOf('=');
			if (eq > 0)
				properties.setProperty(token.substring(0, eq), token.substring(eq + 1));
		}
		return properties;
	}
}
