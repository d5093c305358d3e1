package fire.util.parse;

public class CleanField {

	public static String setEmptyStringIfNullAndTrim(String str) {
		if (str == null)
			return "";
		return str.trim();
	}
}
