package fire.util.error;

public class ExceptionUtil {

	// The message of the innermost cause (doAs and reflection wrap the real error).
	public static String getMessageToDisplay(Throwable ex) {
		Throwable root = ex;
		while (root.getCause() != null && root.getCause() != root)
			root = root.getCause();
		String message = root.getMessage();
		if (message == null || message.length() == 0)
			message = root.toString();
		return message;
	}
}
