package fire.util.parse;

public class ParseInt {

	// "1, 2 3" -> {1, 2, 3}; null or blank -> an empty array.
	public static int[] toIntArray(String str) {
		if (str == null || str.trim().length() == 0)
			return new int[0];
		String[] parts = str.trim().split("[,\\s]+");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			result[i] = Integer.parseInt(parts[i]);
		return result;
	}
}
